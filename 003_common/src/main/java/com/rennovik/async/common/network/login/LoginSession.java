/*
 * Holds back custom payload packets queued during login until release sends them in order; close
 * drops what is still queued and reports each listener's fallback packet. The phase only moves
 * forward: PENDING, then DRAINING, then READY, with CLOSED reachable from any of these.
 */
package com.rennovik.async.common.network.login;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;

public final class LoginSession {
    private enum Phase {
        PENDING,
        DRAINING,
        READY,
        CLOSED
    }

    private final Connection connection;
    private final ArrayDeque<Deferred> deferred = new ArrayDeque<>();
    private Phase phase = Phase.PENDING;

    public LoginSession(Connection connection) {
        this.connection = connection;
    }

    public Connection connection() {
        return connection;
    }

    /**
     * Returns true when the packet was queued, meaning the caller must not send it now. Only
     * ClientboundCustomPayloadPacket during PENDING or DRAINING is held, so packets queued
     * mid-drain join the tail.
     */
    public synchronized boolean enqueue(
        Packet<?> packet,
        PacketSendListener listener,
        Runnable send
    ) {
        if (packet instanceof ClientboundCustomPayloadPacket
                && phase != Phase.READY
                && phase != Phase.CLOSED) {
            deferred.addLast(new Deferred(listener, send));
            return true;
        }
        return false;
    }

    public void release() {
        synchronized (this) {
            // Only the first call drains; later calls, or any call after close, do nothing.
            if (phase != Phase.PENDING) {
                return;
            }
            phase = Phase.DRAINING;
        }

        while (true) {
            Deferred next;
            // The lock is dropped around send.run, so a send can re-enter enqueue. READY is set
            // only when the queue is seen empty under the lock, so nothing queued meanwhile is
            // stranded.
            synchronized (this) {
                // A close during draining stops the loop after the send in progress.
                if (phase == Phase.CLOSED) {
                    return;
                }

                next = deferred.pollFirst();
                if (next == null) {
                    phase = Phase.READY;
                    return;
                }
            }
            next.send.run();
        }
    }

    public void close(
        Executor callbackExecutor,
        Consumer<Packet<?>> failedWrite
    ) {
        ArrayDeque<Deferred> pending;
        synchronized (this) {
            phase = Phase.CLOSED;
            // Copying and clearing under the lock hands the entries to this call alone; a
            // concurrent drain then sees CLOSED and stops.
            pending = new ArrayDeque<>(deferred);
            deferred.clear();
        }
        if (!pending.isEmpty()) {
            // Listener callbacks run on the given executor, never on the closing thread, and only
            // when something was queued.
            callbackExecutor.execute(
                () -> completeFailures(pending, failedWrite));
        }
    }

    private static void completeFailures(
        ArrayDeque<Deferred> pending,
        Consumer<Packet<?>> failedWrite
    ) {
        RuntimeException runtimeFailure = null;
        Error errorFailure = null;
        // Every entry is visited even if one throws; the first RuntimeException and first Error
        // are kept and later distinct ones suppressed onto them.
        for (Deferred next : pending) {
            if (next.listener == null) {
                continue;
            }
            try {
                // A non-null result from m_243103_ is handed to failedWrite; entries without a
                // listener are skipped.
                Packet<?> fallback = next.listener.m_243103_();
                if (fallback != null) {
                    failedWrite.accept(fallback);
                }
            } catch (RuntimeException caught) {
                if (runtimeFailure == null) {
                    runtimeFailure = caught;
                } else if (runtimeFailure != caught) {
                    runtimeFailure.addSuppressed(caught);
                }
            } catch (Error caught) {
                if (errorFailure == null) {
                    errorFailure = caught;
                } else if (errorFailure != caught) {
                    errorFailure.addSuppressed(caught);
                }
            }
        }
        // An Error wins over a RuntimeException, carrying it as suppressed.
        if (errorFailure != null) {
            if (runtimeFailure != null) {
                errorFailure.addSuppressed(runtimeFailure);
            }
            throw errorFailure;
        }
        if (runtimeFailure != null) {
            throw runtimeFailure;
        }
    }

    private record Deferred(PacketSendListener listener, Runnable send) {
    }
}
