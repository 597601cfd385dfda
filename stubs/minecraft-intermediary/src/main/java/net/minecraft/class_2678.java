// Stand-in for Minecraft's ClientboundLoginPacket (intermediary class_2678).
package net.minecraft;

public record class_2678(String player) implements class_2596<class_2602> {
}
