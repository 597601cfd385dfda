// Stand-in for Minecraft's PlayerList (intermediary class_3324).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class class_3324 {
    private static final Logger LOGGER = LogManager.getLogger();
    private final MinecraftServer field_14344;
    private final List<class_3222> field_14351 = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) {
        this.field_14344 = server;
    }

    /** placeNewPlayer */
    public void method_14570(class_2535 connection, class_3222 player) {
        // Join hooks run before the play listener exists; a mod greets the player on its connection.
        player.field_13987.field_14127.method_10743(new class_2658("example:hello"));
        class_3244 listener = new class_3244(connection, player);
        // Minecraft's placeNewPlayer also sends abilities, held slot, recipes and position; this
        // stub sends none of those.
        listener.method_14364(new class_2678(player.method_7334().getName()));
        listener.method_14364(new class_2658("minecraft:brand"));
        listener.method_14364(new class_2666(new class_1923(0, 0)));
        field_14351.add(player);
        LOGGER.info("{} joined the game", player.method_7334().getName());
    }
}
