// Stand-in for Minecraft's ClientboundCustomPayloadPacket (intermediary class_2658).
package net.minecraft;

public record class_2658(String channel) implements class_2596<class_2602> {
}
