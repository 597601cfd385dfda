/*
 * Wraps PlayerList.placeNewPlayer so that one LoginSession for the connection is attached to both
 * the connection and the player while the original runs. The session is released only after a
 * normal return. Both attachments are cleared afterwards whether or not anything threw.
 */
package com.rennovik.async.common.mixin.server;

import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PlayerList.class)
public class PlayerLoginMixin {
    @WrapMethod(method = "placeNewPlayer")
    private void tickweave$bindLogin(
        Connection connection,
        ServerPlayer player,
        Operation<Void> original
    ) {
        LoginSession session = new LoginSession(connection);
        ((LoginSessionAccess) connection).tickweave$loginSession(session);
        ((LoginSessionAccess) player).tickweave$loginSession(session);
        // Remembered so a failure while clearing in finally is attached to it as suppressed
        // instead of replacing it.
        Throwable originalFailure = null;
        try {
            original.call(connection, player);
            // Only reached on normal return; on a throw the session is detached but never released
            // here.
            session.release();
        } catch (RuntimeException | Error failure) {
            originalFailure = failure;
            throw failure;
        } finally {
            try {
                ((LoginSessionAccess) connection).tickweave$loginSession(null);
            } catch (RuntimeException | Error cleanupFailure) {
                if (originalFailure == null) {
                    throw cleanupFailure;
                }
                // Throwable.addSuppressed rejects its own instance, hence the identity check.
                if (cleanupFailure != originalFailure) {
                    originalFailure.addSuppressed(cleanupFailure);
                }
            } finally {
                ((LoginSessionAccess) player).tickweave$loginSession(null);
            }
        }
    }
}
