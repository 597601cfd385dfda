/*
 * Returns the play listener's field_14127 when the player's field_13987 is set, or else the
 * connection of the LoginSession reached through LoginSessionAccess. If neither exists, it throws
 * NullPointerException.
 */
package com.rennovik.async.common.network.login;

import net.minecraft.class_3222;
import net.minecraft.class_3244;

public final class PlayerConnectionResolver {
    private PlayerConnectionResolver() {
    }

    public static Object connectionFor(final Object playerObject) {
        final class_3222 player = (class_3222) playerObject;
        final class_3244 listener = player.field_13987;
        if (listener != null) {
            return listener.field_14127;
        }
        final LoginSession session = ((LoginSessionAccess) player).tickweave$loginSession();
        if (session != null) {
            return session.connection();
        }
        throw new NullPointerException("Player has no play listener or active login transport");
    }
}
