// Stand-in for Minecraft's BitRandomSource (intermediary class_6566): draws built on next(bits).
package net.minecraft;

public interface class_6566 extends class_5819 {
    /** next */
    int method_43156(int bits);

    @Override
    default int method_43054() {
        return method_43156(32);
    }

    @Override
    default int method_43048(int bound) {
        // Minecraft throws IllegalArgumentException for bound <= 0; this stub has no check, so
        // bound 0 returns 0.
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * method_43156(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = method_43156(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    default long method_43055() {
        return ((long) method_43156(32) << 32) + method_43156(32);
    }

    @Override
    default boolean method_43056() {
        return method_43156(1) != 0;
    }

    @Override
    default float method_43057() {
        return method_43156(24) * 5.9604645E-8F;
    }

    @Override
    default double method_43058() {
        return (((long) method_43156(26) << 27) + method_43156(27)) * 0x1.0p-53;
    }
}
