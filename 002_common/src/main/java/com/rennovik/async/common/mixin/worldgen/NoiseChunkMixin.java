/*
 * Adds a Z revision counter and the latest Z fraction to class_6568, which its interpolators read
 * through NoiseInterpolationState. tickweave$deferZ accepts a deferral only when no interpolator
 * subclass exists, the interpolator list is a plain ArrayList and
 * NoiseInterpolationExtension.isPureZ approves the named update method. An accepted deferral
 * stores the fraction and bumps the revision, and each interpolator applies the change when it
 * next compares revisions.
 */
package com.rennovik.async.common.mixin.worldgen;

import com.rennovik.async.common.bootstrap.worldgen.NoiseInterpolationExtension;
import com.rennovik.async.common.worldgen.NoiseInterpolationState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_6568;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_6568.class)
public abstract class NoiseChunkMixin implements NoiseInterpolationState {

    @Invoker("updateForZ")
    public abstract void tickweave$invokeUpdateForZ(int cellZ, double fraction);

    /**
     * The interpolators registered with this chunk; only its runtime class is checked here.
     */
    @Shadow @Final private List<class_6568.class_5917> field_34605;
    /**
     * Starts at 0 and rises once per accepted deferral; interpolators compare their own copy
     * against it.
     */
    @Unique
    private long tickweave$zRevision;

    @Unique
    private double tickweave$zFraction;

    /**
     * Set by any interpolator whose runtime class is a subclass and never cleared, so deferral
     * stays off for this object from then on.
     */
    @Unique
    private boolean tickweave$customInterpolators;

    // Z updates are deferred only when every interpolator is a plain vanilla one.
    @Override
    public boolean tickweave$deferZ(double fraction, String updateMethod) {
        // The list check uses exact class equality, so an ArrayList subclass or any other List
        // type refuses deferral as well.
        if (tickweave$customInterpolators
                || field_34605.getClass() != ArrayList.class
                || !NoiseInterpolationExtension.isPureZ(class_6568.class_5917.class, updateMethod)) {
            return false;
        }
        // The fraction is stored before the revision rises, so an interpolator that sees the new
        // revision uses this fraction.
        tickweave$zFraction = fraction;
        // Example: with the revision at 3, a deferral makes it 4, and each interpolator still at 3
        // recomputes with this fraction on its next read.
        ++tickweave$zRevision;
        return true;
    }

    @Override
    public void tickweave$markCustomInterpolator() {
        tickweave$customInterpolators = true;
    }

    @Override
    public long tickweave$zRevision() {
        return tickweave$zRevision;
    }

    @Override
    public double tickweave$zFraction() {
        return tickweave$zFraction;
    }
}
