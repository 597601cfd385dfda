// Stand-in for Minecraft's Player: an entity with a profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Inventory f_36093_ = new Inventory();
    private final GameProfile f_36084_;

    public Player(Level level, BlockPos pos, float yaw, GameProfile gameProfile) {
        super(level);
        this.f_36084_ = gameProfile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return f_36093_;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return f_36084_;
    }
}
