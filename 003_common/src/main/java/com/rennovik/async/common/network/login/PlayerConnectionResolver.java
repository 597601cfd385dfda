/*
 * Finds a player's connection: f_9742_ of its ServerGamePacketListenerImpl in f_8906_ when that is
 * set, else the connection of its attached LoginSession. Throws NullPointerException when neither
 * exists.
 */
package com.rennovik.async.common.network.login;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class PlayerConnectionResolver {
    private PlayerConnectionResolver() {
    }

    public static Object connectionFor(Object playerObject) {
        ServerPlayer player = (ServerPlayer) playerObject;
        ServerGamePacketListenerImpl listener = player.f_8906_;
        if (listener != null) {
            return listener.f_9742_;
        }

        // Falls back to the session PlayerLoginMixin attaches to the player while placeNewPlayer
        // runs.
        LoginSession session = ((LoginSessionAccess) player).tickweave$loginSession();
        if (session != null) {
            return session.connection();
        }
        throw new NullPointerException("Player has no play listener or active login transport");
    }
}
