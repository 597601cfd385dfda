/*
 * Holds back packets of type class_2658 on one connection until release is called, then runs their
 * send actions in arrival order, or fails them through their listeners if close comes first. The
 * phase moves from PENDING to DRAINING to READY, and close can force CLOSED from any phase.
 */
package com.rennovik.async.common.network.login;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_7648;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LoginSession {
    private enum Phase {
        PENDING,
        DRAINING,
        READY,
        CLOSED
    }

    private final @NotNull class_2535 connection;
    private final @NotNull ArrayDeque<Deferred> deferred = new ArrayDeque<>();
    private @NotNull Phase phase = Phase.PENDING;

    public LoginSession(@NotNull class_2535 connection) {
        this.connection = connection;
    }

    public @NotNull class_2535 connection() {
        return connection;
    }

    /**
     * Returns true only when the send was queued. Other packet types, and READY or CLOSED
     * sessions, return false, so the caller must send directly. During DRAINING, entries are still
     * accepted, and the running drain loop picks them up in order.
     */
    public synchronized boolean enqueue(@NotNull class_2596<?> packet,
                                        @Nullable class_7648 listener,
                                        @NotNull Runnable send) {
        if (!(packet instanceof class_2658)) return false;
        if (phase == Phase.READY || phase == Phase.CLOSED) return false;
        deferred.addLast(new Deferred(listener, send));
        return true;
    }

    /**
     * Only the first call from PENDING drains, and later calls return at once. Each send runs
     * outside the lock, so other threads calling enqueue or close are not held up while it runs.
     */
    public void release() {
        synchronized (this) {
            if (phase != Phase.PENDING) return;
            phase = Phase.DRAINING;
        }

        while (true) {
            Deferred next;
            synchronized (this) {
                // A close during draining stops the loop. An entry already polled still runs its
                // send, and the rest are failed by close.
                if (phase == Phase.CLOSED) return;
                next = deferred.pollFirst();
                if (next == null) {
                    // READY is set under the same lock that enqueue checks, so nothing can be
                    // queued after the queue is found empty and then left unsent.
                    phase = Phase.READY;
                    return;
                }
            }
            next.send.run();
        }
    }

    public void close(@NotNull Executor callbackExecutor,
                      @NotNull Consumer<class_2596<?>> failedWrite) {
        ArrayDeque<Deferred> pending;
        synchronized (this) {
            phase = Phase.CLOSED;
            // The copy is taken under the lock, so the callbacks on callbackExecutor never touch
            // the shared queue.
            pending = new ArrayDeque<>(deferred);
            deferred.clear();
        }
        if (!pending.isEmpty()) {
            callbackExecutor.execute(() -> completeFailures(pending, failedWrite));
        }
    }

    private static void completeFailures(@NotNull ArrayDeque<Deferred> pending,
                                         @NotNull Consumer<class_2596<?>> failedWrite) {
        // Every listener is tried even if earlier ones throw. The first RuntimeException and the
        // first Error are kept, and later ones are attached as suppressed. An Error is thrown in
        // preference, carrying the RuntimeException, and the identity checks avoid calling
        // addSuppressed with the exception itself.
        RuntimeException runtimeFailure = null;
        Error errorFailure = null;
        for (Deferred next : pending) {
            if (next.listener == null) continue;
            try {
                class_2596<?> fallback = next.listener.method_45086();
                if (fallback != null) failedWrite.accept(fallback);
            } catch (RuntimeException failure) {
                if (runtimeFailure == null) {
                    runtimeFailure = failure;
                } else if (runtimeFailure != failure) {
                    runtimeFailure.addSuppressed(failure);
                }
            } catch (Error failure) {
                if (errorFailure == null) {
                    errorFailure = failure;
                } else if (errorFailure != failure) {
                    errorFailure.addSuppressed(failure);
                }
            }
        }
        if (errorFailure != null) {
            if (runtimeFailure != null) errorFailure.addSuppressed(runtimeFailure);
            throw errorFailure;
        }
        if (runtimeFailure != null) throw runtimeFailure;
    }

    private record Deferred(@Nullable class_7648 listener,
                            @NotNull Runnable send) {
    }
}
