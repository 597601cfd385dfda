// Stand-in for Minecraft's ServerGamePacketListenerImpl (intermediary class_3244): a player's play listener.
package net.minecraft;

public class class_3244 {
    public final class_2535 field_14127;
    public final class_3222 field_14140;

    public class_3244(class_2535 connection, class_3222 player) {
        this.field_14127 = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** send */
    public void method_14364(class_2596<?> packet) {
        field_14127.method_10743(packet);
    }
}
