/*
 * Routes every draw, reseed, skip and fork through active(), which picks either the world's source
 * or this instance's per-thread worker source for the calling thread. Calls on a server execution
 * thread other than the owner therefore change only that thread's source and leave the world's
 * sequence untouched.
 */
package com.rennovik.async.common.utils;

import com.rennovik.async.common.ParallelProcessor;

import net.minecraft.class_5819;
import net.minecraft.class_6566;
import net.minecraft.class_6574;
import net.minecraft.class_6575;
import net.minecraft.class_6673;

import org.jetbrains.annotations.NotNull;

/**
 * Forwards each draw to the world's own random source on the owner thread and on threads that are not
 * server execution threads; server execution threads draw from a thread-local source with a freshly
 * generated seed instead.
 */
public final class WorldRandomSource implements class_6566 {
    private final class_5819 ownerRandom;
    private final Thread ownerThread;
    /**
     * Each thread gets its own source on its first use of this instance, seeded from
     * class_6673.method_39001().
     */
    private final ThreadLocal<class_6566> workerRandom =
        ThreadLocal.withInitial(() -> new class_6575(class_6673.method_39001()));

    public WorldRandomSource(final class_5819 ownerRandom, final Thread ownerThread) {
        this.ownerRandom = ownerRandom;
        this.ownerThread = ownerThread;
    }

    /**
     * The owner check comes first, so the owner thread always uses the world's source even if it
     * also counts as a server execution thread.
     */
    private class_5819 active() {
        if (Thread.currentThread() == this.ownerThread) {
            return this.ownerRandom;
        }
        if (ParallelProcessor.isServerExecutionThread()) {
            return this.workerRandom.get();
        }
        return this.ownerRandom;
    }

    @Override
    public int method_43156(final int bits) {
        final class_5819 current = this.active();
        if (current instanceof class_6566 bitRandom) {
            return bitRandom.method_43156(bits);
        }
        // Used when the selected source has no bit-draw of its own: it keeps the top bits of a
        // 32-bit draw through an unsigned shift. For bits 8 the shift is 24, giving 0 to 255.
        return bits >= 32 ? current.method_43054() : current.method_43054() >>> (32 - bits);
    }

    @Override
    public @NotNull class_5819 method_38420() {
        return this.active().method_38420();
    }

    @Override
    public @NotNull class_6574 method_38421() {
        return this.active().method_38421();
    }

    /**
     * On a worker thread this reseeds only that thread's source.
     */
    @Override
    public void method_43052(final long seed) {
        this.active().method_43052(seed);
    }

    @Override
    public int method_43054() {
        return this.active().method_43054();
    }

    @Override
    public int method_43048(final int bound) {
        return this.active().method_43048(bound);
    }

    @Override
    public int method_39332(final int origin, final int bound) {
        return this.active().method_39332(origin, bound);
    }

    @Override
    public long method_43055() {
        return this.active().method_43055();
    }

    @Override
    public boolean method_43056() {
        return this.active().method_43056();
    }

    @Override
    public float method_43057() {
        return this.active().method_43057();
    }

    @Override
    public double method_43058() {
        return this.active().method_43058();
    }

    @Override
    public double method_43059() {
        return this.active().method_43059();
    }

    @Override
    public void method_33650(final int count) {
        this.active().method_33650(count);
    }
}
