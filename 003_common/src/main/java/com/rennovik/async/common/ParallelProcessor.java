package com.rennovik.async.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

/**
 * The mod's server execution threads: a fixed set of daemon threads, one chosen per entity and
 * always the same for it. Also holds the server they work for.
 */
public final class ParallelProcessor {
    private static final ExecutorService[] THREADS =
            new ExecutorService[Math.max(2, Runtime.getRuntime().availableProcessors())];
    /** The index of the execution thread the current thread is; null off them. */
    private static final ThreadLocal<Integer> CURRENT = new ThreadLocal<>();
    private static volatile MinecraftServer server;

    static {
        for (int i = 0; i < THREADS.length; i++) {
            int index = i;
            THREADS[i] = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(() -> {
                    CURRENT.set(index);
                    task.run();
                }, "TickWeave Server Execution " + index);
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    private ParallelProcessor() {
    }

    public static MinecraftServer getServer() {
        return server;
    }

    public static void setServer(MinecraftServer minecraftServer) {
        server = minecraftServer;
    }

    public static boolean isServerExecutionThread() {
        return CURRENT.get() != null;
    }

    /** True on the entity's own execution thread. */
    public static boolean isExecutionThreadOf(Object entity) {
        Integer current = CURRENT.get();
        return current != null && current == index(entity);
    }

    public static ExecutorService executorFor(Object entity) {
        return THREADS[index(entity)];
    }

    // The identity hash never changes for one object, so neither does its thread.
    private static int index(Object entity) {
        return Math.floorMod(System.identityHashCode(entity), THREADS.length);
    }
}
