// Stand-in for Minecraft's Player (intermediary class_1657): an entity with a profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1297 {
    private final GameProfile field_7507;

    public class_1657(class_1937 level, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(level);
        this.field_7507 = gameProfile;
        method_5814(pos.x(), pos.y(), pos.z());
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return field_7507;
    }
}
