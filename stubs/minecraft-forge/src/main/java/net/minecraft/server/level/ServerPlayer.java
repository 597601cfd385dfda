// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogManager.getLogger();
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    /** Chunks waiting to be sent, one per tick (stand-in only). */
    private final Queue<LevelChunk> pendingChunks = new ConcurrentLinkedQueue<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.f_121853_, 0.0F, gameProfile);
        this.f_8924_ = server;
    }

    /** tick */
    public void m_8119_() {
        m_143429_();
    }

    /** Queues a loaded chunk for this player (stand-in only). */
    public void trackChunk(LevelChunk chunk) {
        pendingChunks.add(chunk);
    }

    // Sends the next waiting chunk through the chunk map.
    private void m_143429_() {
        LevelChunk chunk = pendingChunks.poll();
        if (chunk != null) {
            ((ServerLevel) f_19853_).f_8547_.m_183760_(this, new MutableObject<>(), chunk);
        }
    }

    /** die: the client is told, and shows the death screen. */
    public void m_6667_(DamageSource damageSource) {
        LOGGER.info("{} died", m_36316_().getName());
        f_8906_.m_9829_(new ClientboundPlayerCombatKillPacket(m_36316_().getName() + " died"));
    }

    /** untrackChunk: the client forgets the chunk. */
    public void m_9088_(ChunkPos chunkPos) {
        LOGGER.info("{} stops tracking chunk {}", m_36316_().getName(), chunkPos);
        f_8906_.m_9829_(new ClientboundForgetLevelChunkPacket(chunkPos));
    }
}
