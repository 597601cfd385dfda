// Stand-in for Minecraft's ItemEntity: an item stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ItemEntity extends Entity {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ItemStack f_31983_;

    public ItemEntity(Level level, ItemStack stack) {
        super(level);
        this.f_31983_ = stack;
    }

    /** playerTouch: the player picks the stack up, and the item is gone. */
    public void m_6123_(Player player) {
        String taken = f_31983_.toString();
        if (player.m_150109_().m_36054_(f_31983_)) {
            LOGGER.info("{} picked up {}", player.m_36316_().getName(), taken);
            m_146870_();
        }
    }
}
