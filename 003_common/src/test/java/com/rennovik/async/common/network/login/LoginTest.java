/*
 * Tests login packet handling through the mixed-in Connection. While PlayerList.m_11261_ joins a
 * ServerPlayer, ClientboundCustomPayloadPacket sends are expected after the login and forget-chunk
 * packets. A m_129507_ call during the join replaces held payloads with their listeners'
 * fallbacks, and the LoginSession bound to both connection and player is cleared even when the
 * join throws. The last test drives LoginSession alone, the object ConnectionMixin consults: a
 * false from enqueue makes the caller send at once, and close hands fallbacks to a sink through an
 * executor. onLogin lets a test act right after the login packet is sent.
 */
package com.rennovik.async.common.network.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rennovik.async.common.InGame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class LoginTest {
    private final MinecraftServer server = new MinecraftServer();
    /**
     * InGame builds a new instance for each test, so these are fresh every time; "Alex" is the
     * name the expected ClientboundLoginPacket carries.
     */
    private final ServerPlayer player = new ServerPlayer(server, new ServerLevel(), new GameProfile(UUID.randomUUID(), "Alex"));

    @Test
    void customPayloadsWaitForTheJoinThenGoOutInOrder() {
        Connection connection = new Connection();
        new PlayerList(server).m_11261_(connection, player);
        // The list comparison uses equals, so newly built packets must compare by content; both
        // payloads come after the forget-chunk packet, "example:hello" first.
        assertEquals(List.of(new ClientboundLoginPacket("Alex"), new ClientboundForgetLevelChunkPacket(new ChunkPos(0, 0)),
                new ClientboundCustomPayloadPacket("example:hello"), new ClientboundCustomPayloadPacket("minecraft:brand")), connection.sent);
    }

    @Test
    void aDisconnectDuringLoginSendsTheHeldListenersFallbacksInstead() {
        Connection connection = onLogin(self -> {
            // This listener yields a fallback payload; the next one yields null, and the expected
            // list shows that a null fallback sends nothing.
            self.m_243124_(new ClientboundCustomPayloadPacket("example:ask"), () -> new ClientboundCustomPayloadPacket("example:cancelled"));
            self.m_243124_(new ClientboundCustomPayloadPacket("example:quiet"), () -> null);
            // Called while both payloads are still held, so neither "example:ask" nor
            // "example:quiet" appears below.
            self.m_129507_(new Component("Timed out"));
        });
        // Players join on the server's thread, so the fallbacks go out at once.
        CompletableFuture.runAsync(() -> new PlayerList(server).m_11261_(connection, player), server).join();
        // Trace: the login packet, then at m_129507_ the fallback "example:cancelled" right away,
        // then the join's own brand payload and forget-chunk packet, the latter now last.
        assertEquals(List.of(new ClientboundLoginPacket("Alex"), new ClientboundCustomPayloadPacket("example:cancelled"), new ClientboundCustomPayloadPacket("minecraft:brand"),
                new ClientboundForgetLevelChunkPacket(new ChunkPos(0, 0))), connection.sent);
    }

    @Test
    void theSessionIsUnboundAfterTheJoinAndAFailureStaysTheOneThrown() {
        List<LoginSession> bound = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("join failed");
        Connection connection = onLogin(self -> {
            // Captured while the join is still running, first through the connection, then through
            // the player.
            bound.add(((LoginSessionAccess) self).tickweave$loginSession());
            bound.add(((LoginSessionAccess) player).tickweave$loginSession());
            throw failure;
        });
        // assertSame shows the callback's own exception reaches the caller unchanged, not wrapped
        // or replaced during cleanup.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> new PlayerList(server).m_11261_(connection, player)));
        assertNotNull(bound.get(0));
        // Connection and player share one session object during the join.
        assertSame(bound.get(0), bound.get(1));
        // Both bindings are cleared even though the join ended by throwing.
        assertNull(((LoginSessionAccess) connection).tickweave$loginSession());
        assertNull(((LoginSessionAccess) player).tickweave$loginSession());
    }

    @Test
    void aSessionDrainsWhatArrivesWhileDrainingOnceAndRefusesLatePackets() {
        LoginSession session = new LoginSession(new Connection());
        ClientboundCustomPayloadPacket payload = new ClientboundCustomPayloadPacket("example:hello");
        List<String> sent = new ArrayList<>();
        // true means held; the task enqueues again while being drained, and that second task runs
        // only if release keeps going until the queue is empty.
        assertTrue(session.enqueue(payload, null, () -> {
            sent.add("first");
            session.enqueue(payload, null, () -> sent.add("while draining"));
        }));
        session.release();
        // Repeating release runs nothing twice, so sent still has exactly two entries.
        session.release();
        assertEquals(List.of("first", "while draining"), sent);
        // Once released, enqueue returns false and skips the task; ConnectionMixin then sends the
        // packet itself.
        assertFalse(session.enqueue(payload, null, () -> sent.add("late")));

        LoginSession closed = new LoginSession(new Connection());
        // Runnable::run makes close do its work inline; with nothing held, the fallback sink is
        // never called.
        closed.close(Runnable::run, packet -> sent.add("fallback"));
        assertFalse(closed.enqueue(payload, null, () -> sent.add("late")));
        // Two entries: no "late" from either session and no "fallback".
        assertEquals(2, sent.size());
    }

    /** A connection that runs the action as soon as the login packet has gone out. */
    private static Connection onLogin(Consumer<Connection> action) {
        return new Connection() {
            @Override
            public void m_243124_(Packet<?> packet, PacketSendListener listener) {
                // super runs first, so the login packet is recorded before the action sends
                // anything else.
                super.m_243124_(packet, listener);
                if (packet instanceof ClientboundLoginPacket) {
                    action.accept(this);
                }
            }
        };
    }
}
