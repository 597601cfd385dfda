// Stand-in for Minecraft's server main: one short session in which the game calls what the mod
// changes, logging what the game saw.
package net.minecraft.server;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_1690;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5572;
import net.minecraft.class_5575;
import net.minecraft.class_5584;
import net.minecraft.class_6568;
import net.minecraft.class_6575;
import net.minecraft.class_7927;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Main {
    private static final Logger LOGGER = LogManager.getLogger();

    private Main() {
    }

    /**
     * Minecraft's server main parses options, loads the world and starts the server; this stub
     * only runs one scripted session on the server thread.
     */
    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        CompletableFuture.runAsync(() -> session(server), server).join();
    }

    private static void session(MinecraftServer server) {
        class_1937 level = new class_1937();
        class_2535 connection = new class_2535();
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)), "Alex");
        class_3222 player = new class_3222(server, level, profile);
        new class_3324(server).method_14570(connection, player);
        LOGGER.info("Join: the client got {}", connection.sent);

        class_5572<class_1297> section = new class_5572<>(class_1297.class, class_5584.field_27290);
        class_1690 boat = new class_1690(level);
        section.method_31764(player);
        section.method_31764(new class_1510(level));
        section.method_31764(boat);
        class_238 box = new class_238(-1, -1, -1, 2, 2, 2);
        List<class_1297> inBox = new ArrayList<>();
        section.method_31765(box, entity -> {
            inBox.add(entity);
            return class_7927.class_7928.field_41283;
        });
        List<class_1690> boats = new ArrayList<>();
        section.method_31766(class_5575.method_31795(class_1690.class), box, found -> {
            boats.add(found);
            return class_7927.class_7928.field_41283;
        });
        section.method_31767(boat);
        LOGGER.info("Entities: the box query saw {}, the boat query saw {}, after removing the boat the section streams {}",
                inBox.size(), boats.size(), section.method_31762().count());
        LOGGER.info("Entities: updating the status to null returned {}, the status is now {}",
                section.method_31763(null), section.method_31768());

        class_6568 chunk = new class_6568();
        class_6568.class_5917 density = chunk.method_40529(
                point -> Math.sin(point.method_33845() / 5.0) + point.method_33847() / 8.0);
        double[] values = chunk.fill(density);
        LOGGER.info("Noise: the first column row reads {}", Arrays.toString(Arrays.copyOf(values, 8)));
        try {
            Field value = class_6568.class_5917.class.getDeclaredField("field_34624");
            value.setAccessible(true);
            chunk.method_39318(0, 0);
            chunk.method_39319(0, 0.0);
            chunk.method_39320(2, 0.5);
            LOGGER.info("Noise: after a Z update the interpolator holds {}, and reading it gives {}",
                    value.get(density), density.method_40464(chunk));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }

        level.field_9229.method_43052(42L);
        LOGGER.info("Random: the level's {} seeded with 42 on the level's thread draws {}; a plain source draws {}",
                level.field_9229.getClass().getSimpleName(), level.field_9229.method_43054(),
                new class_6575(42L).method_43054());

        int seen = connection.sent.size();
        player.method_14246(new class_1923(3, 4));
        player.method_6078(new class_1282(null));
        LOGGER.info("Untrack and death: the client got {}", connection.sent.subList(seen, connection.sent.size()));
    }
}
