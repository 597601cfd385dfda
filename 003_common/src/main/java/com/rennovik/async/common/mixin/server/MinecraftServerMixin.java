/*
 * Stores each MinecraftServer in ParallelProcessor at the return of its constructor, once that
 * constructor has run; a server built later replaces an earlier one.
 */
package com.rennovik.async.common.mixin.server;

import com.rennovik.async.common.ParallelProcessor;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class MinecraftServerMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void tickweave$recordServer(CallbackInfo ci) {
        // Entity tasks hop to this server's thread.
        ParallelProcessor.setServer((MinecraftServer) (Object) this);
    }
}
