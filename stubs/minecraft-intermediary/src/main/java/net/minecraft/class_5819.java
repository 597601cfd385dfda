// Stand-in for Minecraft's RandomSource (intermediary class_5819).
package net.minecraft;

public interface class_5819 {
    /** fork */
    class_5819 method_38420();

    /** forkPositional */
    class_6574 method_38421();

    /** setSeed */
    void method_43052(long seed);

    /** nextInt */
    int method_43054();

    /** nextInt(bound) */
    int method_43048(int bound);

    /** nextIntBetweenInclusive */
    default int method_39332(int origin, int bound) {
        return method_43048(bound - origin + 1) + origin;
    }

    /** nextLong */
    long method_43055();

    /** nextBoolean */
    boolean method_43056();

    /** nextFloat */
    float method_43057();

    /** nextDouble */
    double method_43058();

    /** nextGaussian */
    double method_43059();

    /** consumeCount */
    default void method_33650(int count) {
        for (int i = 0; i < count; i++) {
            method_43054();
        }
    }
}
