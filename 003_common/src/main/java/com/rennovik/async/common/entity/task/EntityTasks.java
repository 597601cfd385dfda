package com.rennovik.async.common.entity.task;

import com.rennovik.async.common.ParallelProcessor;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Where and under which locks entity work runs: the server's thread or an entity's execution thread. */
public final class EntityTasks {
    /** Taken first when two entities' identity hashes tie, so their order stays fixed. */
    private static final Object TIE = new Object();

    private EntityTasks() {
    }

    /** Runs the task on the server's thread: at once when already there, else queued to the server. */
    public static void onMain(Runnable task) {
        MinecraftServer server = ParallelProcessor.getServer();
        if (server.m_18695_()) {
            task.run();
        } else {
            server.execute(task);
        }
    }

    /**
     * Runs the task on the entity's server execution thread, at once when already there, else
     * waiting for it, and returns its result. A failure of the task is rethrown here.
     */
    public static <T> T onThread(Entity entity, Supplier<T> task) {
        if (ParallelProcessor.isExecutionThreadOf(entity)) {
            return task.get();
        }
        try {
            return ParallelProcessor.executorFor(entity).submit(task::get).get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for an entity task", interrupted);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(failure.getCause());
        }
    }

    /**
     * Runs the task holding both entities' locks and returns its result. The locks are taken in
     * identity-hash order, so two calls over one pair, in either order, cannot deadlock.
     */
    public static <T> T call(Entity entity, Entity other, Supplier<T> task) {
        int order = Integer.compare(System.identityHashCode(entity), System.identityHashCode(other));
        if (order == 0 && entity != other) {
            synchronized (TIE) {
                return locked(entity, other, task);
            }
        }
        return order <= 0 ? locked(entity, other, task) : locked(other, entity, task);
    }

    /** Runs the task on the server's thread, as call does for the entity and the damage's cause. */
    public static void damage(Entity entity, DamageSource source, Runnable task) {
        onMain(() -> {
            Entity cause = source.m_7639_();
            call(entity, cause != null ? cause : entity, () -> {
                task.run();
                return null;
            });
        });
    }

    private static <T> T locked(Object first, Object second, Supplier<T> task) {
        synchronized (first) {
            synchronized (second) {
                return task.get();
            }
        }
    }
}
