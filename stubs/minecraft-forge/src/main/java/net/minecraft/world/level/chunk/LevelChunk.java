// Stand-in for Minecraft's LevelChunk: m_7697_ is getPos.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos m_7697_) {
}
