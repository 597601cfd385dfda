// Stand-in for Minecraft's ChunkMap: sends loaded chunks to players.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChunkMap {
    private static final Logger LOGGER = LogManager.getLogger();

    /** playerLoadedChunk: public here, as a loader's access widening makes it. */
    public void m_183760_(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet,
            LevelChunk chunk) {
        if (packet.getValue() == null) {
            packet.setValue(new ClientboundLevelChunkWithLightPacket(chunk.m_7697_()));
        }
        LOGGER.info("Sending chunk {} to {}", chunk.m_7697_(), player.m_36316_().getName());
        player.f_8906_.m_9829_(packet.getValue());
    }
}
