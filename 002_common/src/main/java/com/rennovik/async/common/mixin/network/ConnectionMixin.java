package com.rennovik.async.common.mixin.network;

import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_2535.class)
public class ConnectionMixin implements LoginSessionAccess {

    /**
     * Volatile, so a binding set on one thread is seen by reads on another without a lock.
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
}
