/*
 * Tests how packets leave a class_2535 while method_14570 of a class_3324 runs for a class_3222,
 * with each connection recording what it sent in its sent list. One test checks the order on a
 * plain join. One calls method_10747 from inside the join and expects listener fallbacks in place
 * of held payloads. One checks that a LoginSession is bound to both connection and player during
 * the join and cleared after a failure, and one drives LoginSession directly. onLogin is how a
 * test acts mid-join: its action runs right after a class_2678 is sent.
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

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2666;
import net.minecraft.class_2678;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_7648;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class LoginTest {
    /**
     * InGame builds a new instance for each test, so no test shares this server or player; the
     * name "Alex" is what the expected class_2678 carries.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final class_3222 player = new class_3222(server, new class_1937(), new GameProfile(UUID.randomUUID(), "Alex"));

    @Test
    void customPayloadsWaitForTheJoinThenGoOutInOrder() {
        class_2535 connection = new class_2535();
        new class_3324(server).method_14570(connection, player);
        // Lists compare element by element with equals, so these newly built packets match only if
        // the packet types compare by content; both class_2658 payloads are expected after
        // class_2678 and class_2666, "example:hello" first.
        assertEquals(List.of(new class_2678("Alex"), new class_2666(new class_1923(0, 0)),
                new class_2658("example:hello"), new class_2658("minecraft:brand")), connection.sent);
    }

    @Test
    void aDisconnectDuringLoginSendsTheHeldListenersFallbacksInstead() {
        class_2535 connection = onLogin(self -> {
            // This listener supplies a fallback class_2658; the next one supplies null, and the
            // expected list shows that a null fallback sends nothing.
            self.method_10752(new class_2658("example:ask"), () -> new class_2658("example:cancelled"));
            self.method_10752(new class_2658("example:quiet"), () -> null);
            // Called while both payloads are still held, so neither "example:ask" nor
            // "example:quiet" appears in the expected list.
            self.method_10747(new class_2561("Timed out"));
        });
        // Players join on the server's thread, so the fallbacks go out at once.
        CompletableFuture.runAsync(() -> new class_3324(server).method_14570(connection, player), server).join();
        // Trace: class_2678 goes out, the callback runs, method_10747 sends "example:cancelled" at
        // once, then the join's own "minecraft:brand" and class_2666 follow, with class_2666 now
        // last rather than second.
        assertEquals(List.of(new class_2678("Alex"), new class_2658("example:cancelled"), new class_2658("minecraft:brand"),
                new class_2666(new class_1923(0, 0))), connection.sent);
    }

    @Test
    void theSessionIsUnboundAfterTheJoinAndAFailureStaysTheOneThrown() {
        List<LoginSession> bound = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("join failed");
        class_2535 connection = onLogin(self -> {
            // Read while the join is still running, first through the connection, then through the
            // player.
            bound.add(((LoginSessionAccess) self).tickweave$loginSession());
            bound.add(((LoginSessionAccess) player).tickweave$loginSession());
            throw failure;
        });
        // assertSame shows the callback's exception reaches the caller as that same object, not
        // wrapped or replaced during cleanup.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> new class_3324(server).method_14570(connection, player)));
        assertNotNull(bound.get(0));
        // Connection and player hold one shared session, not two.
        assertSame(bound.get(0), bound.get(1));
        // Even though the join threw, the session is cleared from connection and player.
        assertNull(((LoginSessionAccess) connection).tickweave$loginSession());
        assertNull(((LoginSessionAccess) player).tickweave$loginSession());
    }

    @Test
    void aSessionDrainsWhatArrivesWhileDrainingOnceAndRefusesLatePackets() {
        LoginSession session = new LoginSession(new class_2535());
        class_2658 payload = new class_2658("example:hello");
        List<String> sent = new ArrayList<>();
        // enqueue returns true while the session is open; the held task enqueues a second one,
        // which only runs if release keeps draining until the queue is empty.
        assertTrue(session.enqueue(payload, null, () -> {
            sent.add("first");
            session.enqueue(payload, null, () -> sent.add("while draining"));
        }));
        session.release();
        // A second release must run nothing again, so sent stays at two entries.
        session.release();
        assertEquals(List.of("first", "while draining"), sent);
        // After release, enqueue refuses with false and does not run the task.
        assertFalse(session.enqueue(payload, null, () -> sent.add("late")));

        LoginSession closed = new LoginSession(new class_2535());
        // close with Runnable::run does its work inline; nothing was held, so the fallback sink is
        // never called and sent stays at two below.
        closed.close(Runnable::run, packet -> sent.add("fallback"));
        assertFalse(closed.enqueue(payload, null, () -> sent.add("late")));
        assertEquals(2, sent.size());
    }

    /** A connection that runs the action as soon as the login packet has gone out. */
    private static class_2535 onLogin(Consumer<class_2535> action) {
        return new class_2535() {
            @Override
            public void method_10752(class_2596<?> packet, class_7648 listener) {
                // The superclass send runs first, so the class_2678 is already recorded when the
                // action runs.
                super.method_10752(packet, listener);
                if (packet instanceof class_2678) {
                    action.accept(this);
                }
            }
        };
    }
}
