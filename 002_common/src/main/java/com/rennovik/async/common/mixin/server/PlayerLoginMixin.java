/*
 * Wraps placeNewPlayer so that a new LoginSession built from the connection is attached to both
 * the connection and the player while the original runs. The session is released only when the
 * original returns normally, and both references are cleared afterwards whether it succeeded or
 * failed. A failure while clearing is either thrown or attached to the earlier failure, so the
 * first error is the one that propagates.
 */
package com.rennovik.async.common.mixin.server;

import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_2535;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_3324.class)
public class PlayerLoginMixin {

    @WrapMethod(method = "placeNewPlayer")
    private void tickweave$bindLogin(class_2535 connection, class_3222 player, Operation<Void> original) {
        // The same session object is given to both sides, so code reaching it through either one
        // sees the same instance.
        var session = new LoginSession(connection);
        ((LoginSessionAccess) connection).tickweave$loginSession(session);
        ((LoginSessionAccess) player).tickweave$loginSession(session);
        Throwable originalFailure = null;
        try {
            original.call(connection, player);
            // release sits inside the try, so if it throws, that failure is recorded and rethrown
            // like one from the original.
            session.release();
        } catch (RuntimeException | Error failure) {
            originalFailure = failure;
            throw failure;
        } finally {
            // Session is always unbound; cleanup failures are attached to the original failure if any.
            try {
                ((LoginSessionAccess) connection).tickweave$loginSession(null);
            } catch (RuntimeException | Error failure) {
                // With no earlier failure, a cleanup failure propagates, yet the inner finally
                // still clears the player's session.
                if (originalFailure == null) throw failure;
                // The identity check avoids self-suppression, which addSuppressed rejects with an
                // IllegalArgumentException.
                if (failure != originalFailure) originalFailure.addSuppressed(failure);
            } finally {
                ((LoginSessionAccess) player).tickweave$loginSession(null);
            }
        }
    }
}
