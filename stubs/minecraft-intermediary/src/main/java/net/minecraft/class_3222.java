// Stand-in for Minecraft's ServerPlayer (intermediary class_3222).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class class_3222 extends class_1657 {
    private static final Logger LOGGER = LogManager.getLogger();
    public final MinecraftServer field_13995;
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_1937 level, GameProfile gameProfile) {
        super(level, class_2338.field_10980, 0.0F, gameProfile);
        this.field_13995 = server;
    }

    /** die: the client is told, and shows the death screen. */
    public void method_6078(class_1282 damageSource) {
        LOGGER.info("{} died", method_7334().getName());
        field_13987.method_14364(new class_5892(method_7334().getName() + " died"));
    }

    /** untrackChunk: the client forgets the chunk. */
    public void method_14246(class_1923 chunkPos) {
        LOGGER.info("{} stops tracking chunk {}", method_7334().getName(), chunkPos);
        field_13987.method_14364(new class_2666(chunkPos));
    }
}
