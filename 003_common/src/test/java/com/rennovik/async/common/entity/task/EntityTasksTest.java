/*
 * Checks which threads send a player's packets. Chunk delivery from m_8119_, run on the server,
 * goes out once on the player's execution thread. In the death test, the
 * ClientboundForgetLevelChunkPacket from m_9088_ goes out on the player's thread, while the
 * combat-kill packet goes out on the server's thread. The connection records the sending thread of
 * each m_243124_ call, and each expected thread comes from running Thread::currentThread on the
 * server or through EntityTasks.onThread. The first test also runs
 * ChunkDeliveryExtension.postApply on the raw ServerPlayer class bytes and checks that its method
 * list is unchanged.
 */
package com.rennovik.async.common.entity.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.rennovik.async.common.InGame;
import com.rennovik.async.common.bootstrap.ChunkDeliveryExtension;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

@ExtendWith(InGame.class)
class EntityTasksTest {
    private final MinecraftServer server = new MinecraftServer();
    /**
     * The server works as an Executor; running Thread::currentThread on it captures its thread
     * once for this test instance.
     */
    private final Thread serverThread = CompletableFuture.supplyAsync(Thread::currentThread, server).join();
    /**
     * Copy-on-write, because sends can be recorded from the server's thread and from execution
     * threads while the test thread reads the list.
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final Connection connection = new Connection() {
        @Override
        public void m_243124_(Packet<?> packet, PacketSendListener listener) {
            threads.add(Thread.currentThread());
            super.m_243124_(packet, listener);
        }
    };
    private final ServerPlayer player = new ServerPlayer(server, new ServerLevel(), new GameProfile(UUID.randomUUID(), "Alex"));

    @Test
    void nativeChunkDeliveryRunsOnceOnThePlayersOwnThread() throws Exception {
        new ServerGamePacketListenerImpl(connection, player);
        player.trackChunk(new LevelChunk(new ChunkPos(1, 2)));
        CompletableFuture.runAsync(player::m_8119_, server).join();

        assertEquals(List.of(new ClientboundLevelChunkWithLightPacket(new ChunkPos(1, 2))), connection.sent);
        // onThread runs on the player's fixed execution thread, chosen from its identity hash, and
        // returns it; a single entry means the chunk went out exactly once, from there.
        assertEquals(List.of(EntityTasks.onThread(player, Thread::currentThread)), threads);

        // The unmixed class has no guard, so the extension leaves it as it is.
        ClassNode unmixed = new ClassNode();
        // The resource name is relative to ServerPlayer's package, and flags 0 keep everything the
        // reader parses.
        try (InputStream in = ServerPlayer.class.getResourceAsStream("ServerPlayer.class")) {
            new ClassReader(in).accept(unmixed, 0);
        }
        List<String> methods = unmixed.methods.stream().map(method -> method.name).toList();
        new ChunkDeliveryExtension().postApply(new ITargetClassContext() {
            @Override
            public ClassInfo getClassInfo() {
                return null;
            }

            @Override
            public ClassNode getClassNode() {
                return unmixed;
            }
        });
        // Same names in the same order, so any method that postApply added, removed or reordered
        // would fail this.
        assertEquals(methods, unmixed.methods.stream().map(method -> method.name).toList());
    }

    @Test
    void deathRunsOnTheServerThreadAndUntrackingOnThePlayersOwnThread() {
        new ServerGamePacketListenerImpl(connection, player);
        player.m_9088_(new ChunkPos(1, 2));
        player.m_6667_(new DamageSource(null));
        // An empty task joined on the server, so the test waits on the server's queue before
        // checking.
        CompletableFuture.runAsync(() -> { }, server).join();

        assertEquals(List.of(new ClientboundForgetLevelChunkPacket(new ChunkPos(1, 2)),
                new ClientboundPlayerCombatKillPacket("Alex died")), connection.sent);
        // The forget packet came from the player's execution thread, and the kill packet from the
        // server thread captured at construction.
        assertEquals(List.of(EntityTasks.onThread(player, Thread::currentThread), serverThread), threads);
    }
}
