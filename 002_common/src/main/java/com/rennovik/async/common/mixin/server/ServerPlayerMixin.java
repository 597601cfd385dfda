/*
 * Mixes into class_3222 to store a LoginSession through LoginSessionAccess, which PlayerLoginMixin
 * sets and clears around placeNewPlayer. die is handed to EntityTasks.damage with the original
 * call as a callback. untrackChunk is turned into a task that EntityTasks schedules, so it returns
 * before the chunk is untracked.
 */
package com.rennovik.async.common.mixin.server;

import com.rennovik.async.common.entity.task.EntityTasks;
import com.rennovik.async.common.network.login.LoginSession;
import com.rennovik.async.common.network.login.LoginSessionAccess;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;

import net.minecraft.class_1282;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_3222.class)
public abstract class ServerPlayerMixin extends class_1657 implements LoginSessionAccess {

    /**
     * volatile so a session written on one thread is seen by reads on other threads.
     */
    @Unique private volatile LoginSession tickweave$loginSession;

    /**
     * Exists only so the class compiles while extending class_1657.
     */
    public ServerPlayerMixin(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(world, pos, yaw, gameProfile);
    }

    @Override
    public LoginSession tickweave$loginSession() {
        return tickweave$loginSession;
    }

    @Override
    public void tickweave$loginSession(LoginSession session) {
        tickweave$loginSession = session;
    }

    @WrapMethod(method = "die")
    private void onDead(class_1282 damageSource, Operation<Void> original) {
        // The original die is passed as a callback; whether and when it runs is decided by
        // EntityTasks.damage.
        EntityTasks.damage(this, damageSource, () -> original.call(damageSource));
    }

    // Runs the operation on the player's own thread, scheduled from the main thread.
    @Unique
    private void tickweave$chunkDelivery(Runnable operation) {
        // The inner lambda returns null because onThread takes a task that yields a value; that
        // result is not used.
        EntityTasks.onMain(() -> EntityTasks.onThread(this, () -> {
            operation.run();
            return null;
        }));
    }

    @WrapMethod(method = "untrackChunk")
    private void tickweave$untrackChunk(class_1923 position, Operation<Void> original) {
        // The position is captured in the closure, and the call returns before the original runs.
        tickweave$chunkDelivery(() -> original.call(position));
    }
}
