// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (intermediary class_2666).
package net.minecraft;

public record class_2666(class_1923 pos) implements class_2596<class_2602> {
}
