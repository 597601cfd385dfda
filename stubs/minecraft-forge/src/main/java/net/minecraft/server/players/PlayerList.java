// Stand-in for Minecraft's PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogManager.getLogger();
    private final MinecraftServer f_11195_;
    private final List<ServerPlayer> f_11196_ = new CopyOnWriteArrayList<>();

    /**
     * Takes only the server, unlike the game's constructor.
     */
    public PlayerList(MinecraftServer server) {
        this.f_11195_ = server;
    }

    /** placeNewPlayer */
    public void m_11261_(Connection connection, ServerPlayer player) {
        // Join hooks run before the play listener exists; a mod greets the player on its connection.
        player.f_8906_.f_9742_.m_129512_(new ClientboundCustomPayloadPacket("example:hello"));
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(connection, player);
        // Only these three packets go out, where the game's join sends far more.
        listener.m_9829_(new ClientboundLoginPacket(player.m_36316_().getName()));
        listener.m_9829_(new ClientboundCustomPayloadPacket("minecraft:brand"));
        listener.m_9829_(new ClientboundForgetLevelChunkPacket(new ChunkPos(0, 0)));
        f_11196_.add(player);
        LOGGER.info("{} joined the game", player.m_36316_().getName());
    }
}
