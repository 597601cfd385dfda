/*
 * Gives each connection an optional login session, set and read through LoginSessionAccess, and
 * routes outgoing packets and disconnects through it. Sends offer each packet to the bound session
 * first, and a disconnect closes the session before the original disconnect body runs.
 */
package com.rennovik.async.common.mixin.network;

import com.rennovik.async.common.entity.task.EntityTasks;
import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_7648;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public class ConnectionMixin implements LoginSessionAccess {

    /**
     * Volatile so that a session bound by one thread is seen by sends on another; null means no
     * session is bound.
     */
    @Unique private volatile LoginSession tickweave$loginSession;

    @Override
    public LoginSession tickweave$loginSession() {
        return tickweave$loginSession;
    }

    @Override
    public void tickweave$loginSession(LoginSession session) {
        tickweave$loginSession = session;
    }

    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V")
    private void tickweave$holdDuringLogin(class_2596<?> packet, class_7648 listener, Operation<Void> original) {
        // While a login session is bound, it holds custom payloads until it is released; every
        // other packet goes out at once.
        LoginSession session = tickweave$loginSession;
        // The session is read once into a local so the check and enqueue use the same one. On
        // false the packet was not taken and goes out now; on true the session keeps a lambda that
        // calls the original send, which skips this wrapper.
        if (session == null || !session.enqueue(packet, listener, () -> original.call(packet, listener))) {
            original.call(packet, listener);
        }
    }

    @Inject(method = "disconnect", at = @At("HEAD"))
    private void tickweave$closeLogin(class_2561 reason, CallbackInfo ci) {
        // Held packets are dropped; their listeners' fallbacks go out through this connection,
        // from the server's thread.
        LoginSession session = tickweave$loginSession;
        if (session != null) {
            session.close(EntityTasks::onMain, packet -> ((class_2535) (Object) this).method_10743(packet));
        }
    }
}
