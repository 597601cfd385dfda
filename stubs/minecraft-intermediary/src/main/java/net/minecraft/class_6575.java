// Stand-in for Minecraft's LegacyRandomSource (intermediary class_6575): a 48-bit linear congruential source.
package net.minecraft;

import java.util.concurrent.atomic.AtomicLong;

public class class_6575 implements class_6566 {
    private final AtomicLong field_34702 = new AtomicLong();

    public class_6575(long seed) {
        method_43052(seed);
    }

    @Override
    public class_5819 method_38420() {
        return new class_6575(method_43055());
    }

    @Override
    public class_6574 method_38421() {
        long seed = method_43055();
        // Minecraft's factory also scrambles this mix via Mth.getSeed (square, multiply, shift
        // right 16); this stub only XORs.
        return (x, y, z) -> new class_6575(seed ^ (x * 3129871L ^ z * 116129781L ^ y));
    }

    @Override
    public void method_43052(long seed) {
        field_34702.set((seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
    }

    @Override
    public int method_43156(int bits) {
        long next = field_34702.updateAndGet(seed -> seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL);
        return (int) (next >> 48 - bits);
    }

    @Override
    public double method_43059() {
        return Math.sqrt(-2 * Math.log(1 - method_43058())) * Math.cos(2 * Math.PI * method_43058());
    }
}
