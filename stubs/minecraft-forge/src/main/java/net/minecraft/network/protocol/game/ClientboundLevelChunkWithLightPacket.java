// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/**
 * Carries no chunk data.
 */
public record ClientboundLevelChunkWithLightPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
}
