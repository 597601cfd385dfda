package com.rennovik.async.common.mixin.network;

import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Connection.class)
public class ConnectionMixin implements LoginSessionAccess {
    /**
     * Volatile, so a session set on one thread is visible to reads on another without locking. It
     * stays null until the setter is called.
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
}
