// Stand-in for Minecraft's Entity: a level, and whether it was removed.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    public final Level f_19853_;
    private volatile boolean f_146795_;

    public Entity(Level level) {
        this.f_19853_ = level;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return f_146795_;
    }

    /** discard */
    public void m_146870_() {
        f_146795_ = true;
    }
}
