// Stand-in for Minecraft's server main: one short session in which the game calls what the mod
// changes, logging what the game saw.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Main {
    private static final Logger LOGGER = LogManager.getLogger();

    private Main() {
    }

    /**
     * Unlike the game's main, this ignores args and runs the scripted session below on the server
     * thread, returning once it finishes.
     */
    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        CompletableFuture.runAsync(() -> session(server), server).join();
    }

    private static void session(MinecraftServer server) {
        ServerLevel level = new ServerLevel();
        Connection connection = new Connection();
        ServerPlayer player = new ServerPlayer(server, level, profile("Alex"));
        new PlayerList(server).m_11261_(connection, player);
        LOGGER.info("Join: the client got {}", connection.sent);

        int seen = connection.sent.size();
        player.trackChunk(new LevelChunk(new ChunkPos(1, 1)));
        player.m_8119_();
        player.m_9088_(new ChunkPos(1, 1));
        LOGGER.info("Chunks: the client got {}", connection.sent.subList(seen, connection.sent.size()));

        ServerPlayer other = new ServerPlayer(server, level, profile("Steve"));
        new ServerGamePacketListenerImpl(new Connection(), other);
        ItemEntity item = new ItemEntity(level, new ItemStack("diamond", 1));
        // The pickup races a common-pool thread against the server thread on one item.
        CompletableFuture<Void> touch = CompletableFuture.runAsync(() -> item.m_6123_(other));
        item.m_6123_(player);
        touch.join();
        LOGGER.info("Pickup: two players touched one diamond at once; Alex holds {}, Steve holds {}",
                player.m_150109_().f_35974_, other.m_150109_().f_35974_);

        seen = connection.sent.size();
        player.m_6667_(new DamageSource(null));
        LOGGER.info("Death: the client got {}", connection.sent.subList(seen, connection.sent.size()));
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
