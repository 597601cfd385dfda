/*
 * Adds an optional login session to each connection, reached through LoginSessionAccess, and lets
 * it intercept outgoing packets and disconnects. Each send is first offered to the bound session.
 * A disconnect closes that session, handing it EntityTasks::onMain as the runner for fallbacks and
 * a sender bound to this connection.
 */
package com.rennovik.async.common.mixin.network;

import com.rennovik.async.common.entity.task.EntityTasks;
import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class ConnectionMixin implements LoginSessionAccess {
    /**
     * Volatile, so a session set from one thread is visible to sends on another; null leaves every
     * send untouched.
     */
    @Unique
    private volatile LoginSession tickweave$loginSession;

    @Override
    public LoginSession tickweave$loginSession() {
        return this.tickweave$loginSession;
    }

    @Override
    public void tickweave$loginSession(LoginSession loginSession) {
        this.tickweave$loginSession = loginSession;
    }

    /**
     * While a login session is bound, it holds custom payloads until it is released. Every other
     * packet goes out at once.
     */
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V")
    private void tickweave$holdDuringLogin(
        Packet<?> packet,
        PacketSendListener listener,
        Operation<Void> original
    ) {
        LoginSession session = this.tickweave$loginSession;
        // One read into a local keeps the null check and enqueue on the same session. A false
        // result means the packet was refused and is sent now. A true one means the session took a
        // deferred send that calls the original method and so skips this wrapper.
        if (session == null || !session.enqueue(packet, listener, () -> original.call(packet, listener))) {
            original.call(packet, listener);
        }
    }

    @Inject(method = "disconnect", at = @At("HEAD"))
    private void tickweave$closeLogin(Component reason, CallbackInfo ci) {
        // Held packets are dropped. Their listeners' fallbacks go out through this connection,
        // from the server's thread.
        LoginSession session = this.tickweave$loginSession;
        if (session != null) {
            session.close(EntityTasks::onMain, packet -> ((Connection) (Object) this).m_129512_(packet));
        }
    }
}
