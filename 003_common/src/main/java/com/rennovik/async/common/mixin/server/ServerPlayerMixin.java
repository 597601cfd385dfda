/*
 * Adds a volatile per-player login session slot, exposed through the LoginSessionAccess getter and
 * setter. It also wraps death and chunk untracking so that EntityTasks runs the original calls.
 */
package com.rennovik.async.common.mixin.server;

import com.rennovik.async.common.entity.task.EntityTasks;
import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin extends Player implements LoginSessionAccess {
    @Unique
    private volatile LoginSession tickweave$loginSession;

    public ServerPlayerMixin(Level level, BlockPos blockPos, float yaw, GameProfile gameProfile) {
        super(level, blockPos, yaw, gameProfile);
    }

    @Override
    public LoginSession tickweave$loginSession() {
        return this.tickweave$loginSession;
    }

    @Override
    public void tickweave$loginSession(LoginSession loginSession) {
        this.tickweave$loginSession = loginSession;
    }

    @WrapMethod(method = "die")
    private void onDead(DamageSource damageSource, Operation<Void> original) {
        // The original die is passed to EntityTasks.damage as a callback rather than called here.
        EntityTasks.damage(this, damageSource, () -> original.call(damageSource));
    }

    @Unique
    private void tickweave$chunkDelivery(Runnable operation) {
        // The task goes to EntityTasks.onMain, which hands it on to EntityTasks.onThread for this
        // player. Returning null adapts the Runnable to onThread's value-returning form.
        EntityTasks.onMain(() -> EntityTasks.onThread(this, () -> {
            operation.run();
            return null;
        }));
    }

    @WrapMethod(method = "untrackChunk")
    private void tickweave$untrackChunk(ChunkPos chunkPos, Operation<Void> original) {
        // The original untrack call is handed to chunk delivery instead of running inline.
        tickweave$chunkDelivery(() -> original.call(chunkPos));
    }
}
