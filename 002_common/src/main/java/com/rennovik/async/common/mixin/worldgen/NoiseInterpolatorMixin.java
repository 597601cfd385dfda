/*
 * Lets each class_6568.class_5917 apply deferred Z updates from its owning class_6568 lazily. The
 * constructor hook stores the owner and its current revision, and marks the owner when this object
 * is a subclass. Before compute reads the interpolated value and before updateForX starts,
 * tickweave$resolveZ recomputes field_34624 if the owner's revision has moved on. An explicit
 * updateForZ(D) brings the stored revision up to date.
 */
package com.rennovik.async.common.mixin.worldgen;

import com.rennovik.async.common.worldgen.NoiseInterpolationState;

import net.minecraft.class_3532;
import net.minecraft.class_6568;
import net.minecraft.class_6910;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_6568.class_5917.class)
public abstract class NoiseInterpolatorMixin implements NoiseInterpolationState.Reader {

    @Shadow private double field_29245;

    @Shadow private double field_29246;

    @Shadow private double field_34624;

    /**
     * Set once in the constructor hook; later hooks dereference it.
     */
    @Unique
    private NoiseInterpolationState tickweave$owner;

    /**
     * The owner revision last applied to field_34624.
     */
    @Unique
    private long tickweave$zRevision;

    @Override
    @Invoker("updateForZ")
    public abstract void tickweave$invokeUpdateForZ(double fraction);

    @Inject(method = "<init>", at = @At("RETURN"))
    private void tickweave$rememberOwner(
            class_6568 owner, class_6910 filler, CallbackInfo ci) {
        tickweave$owner = (NoiseInterpolationState) owner;
        // Starting at the owner's current revision means deferrals made before this object existed
        // are never applied to it.
        tickweave$zRevision = tickweave$owner.tickweave$zRevision();
        // Any subclass marks the owner, which then refuses all further deferrals.
        if (((Object) this).getClass() != class_6568.class_5917.class) {
            tickweave$owner.tickweave$markCustomInterpolator();
        }
    }

    @Inject(method = "compute", at = @At(
            value = "FIELD",
            opcode = Opcodes.GETFIELD,
            target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;value:D"))
    private void tickweave$readInterpolatedValue(
            class_6910.class_6912 context, CallbackInfoReturnable<Double> cir) {
        // Fires just before compute reads the value field named in the target, so the read sees
        // the Z-resolved result.
        tickweave$resolveZ();
    }

    @Inject(method = "updateForX", at = @At("HEAD"))
    private void tickweave$preservePreviousValue(double fraction, CallbackInfo ci) {
        // Resolving first makes updateForX start from the Z-updated value instead of a stale one.
        tickweave$resolveZ();
    }

    @Inject(method = "updateForZ(D)V", at = @At("RETURN"))
    private void tickweave$recordExplicitUpdate(double fraction, CallbackInfo ci) {
        // After an explicit update this object matches the owner, so resolveZ will not recompute
        // it with the stored fraction.
        tickweave$zRevision = tickweave$owner.tickweave$zRevision();
    }

    // Applies a deferred Z update lazily when the owner's revision has moved on.
    @Override
    public void tickweave$resolveZ() {
        long revision = tickweave$owner.tickweave$zRevision();
        if (tickweave$zRevision != revision) {
            // Several deferrals between two reads collapse into one computation using only the
            // latest fraction; e.g. with owner revision 5 and own revision 3, this runs once and
            // stores 5.
            field_34624 = class_3532.method_16436(tickweave$owner.tickweave$zFraction(), field_29245, field_29246);
            tickweave$zRevision = revision;
        }
    }
}
