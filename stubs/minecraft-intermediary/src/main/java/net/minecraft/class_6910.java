// Stand-in for Minecraft's DensityFunction (intermediary class_6910): a value per block position.
package net.minecraft;

@FunctionalInterface
public interface class_6910 {
    /** compute */
    double method_40464(class_6912 context);

    /** FunctionContext */
    interface class_6912 {
        /** blockX */
        int method_33845();

        /** blockZ */
        int method_33847();
    }

    /** SinglePointContext */
    record class_6914(int method_33845, int method_33847) implements class_6912 {
    }
}
