/*
 * Runs inside the game loader through InGame and checks where EntityTasks runs work. A player's
 * death must send two packets, the first from the player's own execution thread and the second
 * from the server thread; an entity must keep one execution thread, and onMain called from it must
 * land on the server thread; and two threads calling call over one pair in opposite orders must
 * both finish.
 */
package com.rennovik.async.common.entity.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mojang.authlib.GameProfile;
import com.rennovik.async.common.InGame;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2666;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5892;
import net.minecraft.class_7648;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class EntityTasksTest {
    private final MinecraftServer server = new MinecraftServer();
    /**
     * Running a task with the server as executor captures the server thread that later assertions
     * compare against.
     */
    private final Thread serverThread = CompletableFuture.supplyAsync(Thread::currentThread, server).join();

    @Test
    void deathRunsOnTheServerThreadAndUntrackingOnThePlayersOwnThread() {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Records the calling thread for each method_10752 call before passing it on.
        class_2535 connection = new class_2535() {
            @Override
            public void method_10752(class_2596<?> packet, class_7648 listener) {
                threads.add(Thread.currentThread());
                super.method_10752(packet, listener);
            }
        };
        class_3222 player = new class_3222(server, new class_1937(), new GameProfile(UUID.randomUUID(), "Alex"));
        new class_3244(connection, player);
        player.method_14246(new class_1923(1, 2));
        player.method_6078(new class_1282(null));
        // Joining this empty server task waits until the server has run it, after the work the
        // death queued.
        CompletableFuture.runAsync(() -> { }, server).join();

        assertEquals(List.of(new class_2666(new class_1923(1, 2)), new class_5892("Alex died")), connection.sent);
        // The expected first thread is the player's own execution thread, found here by onThread,
        // and the second is the server thread.
        assertEquals(List.of(EntityTasks.onThread(player, Thread::currentThread), serverThread), threads);
    }

    @Test
    void anEntityKeepsItsThreadAndOnMainFromThereIsQueued() {
        class_1297 entity = new class_1297(new class_1937());
        Thread own = EntityTasks.onThread(entity, Thread::currentThread);
        // The nested onThread runs inline on the entity's thread; submitting to its own
        // single-thread executor would wait on itself forever.
        assertEquals(own, EntityTasks.onThread(entity, () -> EntityTasks.onThread(entity, Thread::currentThread)));

        CompletableFuture<Thread> ran = new CompletableFuture<>();
        EntityTasks.onThread(entity, () -> {
            // From an execution thread, onMain queues the task to the server, so ran completes on
            // the server thread.
            EntityTasks.onMain(() -> ran.complete(Thread.currentThread()));
            return null;
        });
        assertEquals(serverThread, ran.join());
    }

    @Test
    void callsOverOnePairInOppositeOrdersFinish() {
        class_1937 level = new class_1937();
        class_1297 first = new class_1297(level);
        class_1297 second = new class_1297(level);
        // The timeout turns a lock-order deadlock into a failure instead of a hang, with the two
        // loops taking the pair in opposite argument orders on two threads.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            CompletableFuture<?> forward = CompletableFuture.runAsync(() -> repeat(first, second));
            repeat(second, first);
            forward.join();
        });
    }

    private static void repeat(class_1297 entity, class_1297 other) {
        // Many rounds give the two threads many chances to interleave their lock taking.
        for (int i = 0; i < 100_000; i++) {
            EntityTasks.call(entity, other, Thread::currentThread);
        }
    }
}
