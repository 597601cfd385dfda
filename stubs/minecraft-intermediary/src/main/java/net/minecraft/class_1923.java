// Stand-in for Minecraft's ChunkPos (intermediary class_1923).
package net.minecraft;

public record class_1923(int x, int z) {
}
