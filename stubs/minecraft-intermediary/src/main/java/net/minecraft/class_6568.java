// Stand-in for Minecraft's NoiseChunk (intermediary class_6568): interpolates density functions across
// 4 x 4 block cells of a 16 x 16 chunk, first along X, then along Z.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_6568 implements class_6910.class_6912 {
    private final List<class_5917> field_34605 = new ArrayList<>();
    private int field_34617;
    private int field_34619;

    /** wrap: a density function interpolated across this chunk's cells. */
    public class_5917 method_40529(class_6910 filler) {
        return new class_5917(filler);
    }

    @Override
    public int method_33845() {
        return field_34617;
    }

    @Override
    public int method_33847() {
        return field_34619;
    }

    /** selectCellXZ: every interpolator reads the corners of the cell. */
    public void method_39318(int cellX, int cellZ) {
        field_34605.forEach(interpolator -> interpolator.method_33283(cellX * 4, cellZ * 4));
    }

    /** updateForX */
    public void method_39319(int blockX, double factorX) {
        field_34617 = blockX;
        field_34605.forEach(interpolator -> interpolator.method_33284(factorX));
    }

    /** updateForZ */
    public void method_39320(int blockZ, double factorZ) {
        field_34619 = blockZ;
        field_34605.forEach(interpolator -> interpolator.method_33285(factorZ));
    }

    /** The generator's fill (stand-in only): samples the interpolator at every column, X-major. */
    public double[] fill(class_5917 sampled) {
        double[] values = new double[16 * 16];
        for (int cellX = 0; cellX < 4; cellX++) {
            for (int cellZ = 0; cellZ < 4; cellZ++) {
                method_39318(cellX, cellZ);
                for (int x = 0; x < 4; x++) {
                    method_39319(cellX * 4 + x, x / 4.0);
                    for (int z = 0; z < 4; z++) {
                        method_39320(cellZ * 4 + z, z / 4.0);
                        values[(cellX * 4 + x) * 16 + cellZ * 4 + z] = sampled.method_40464(this);
                    }
                }
            }
        }
        return values;
    }

    /** NoiseInterpolator */
    public class class_5917 implements class_6910 {
        private final class_6910 field_34621;
        private double field_29240;
        private double field_29241;
        private double field_29242;
        private double field_29243;
        private double field_29245;
        private double field_29246;
        private double field_34624;

        public class_5917(class_6910 filler) {
            this.field_34621 = filler;
            class_6568.this.field_34605.add(this);
        }

        /** selectCellXZ: the filler's values at the cell's four corners. */
        void method_33283(int blockX, int blockZ) {
            // Minecraft's NoiseInterpolator is trilinear: it also interpolates along Y and reads
            // eight corners from precomputed noise slices, while this stub has no Y and asks the
            // filler for four corners directly.
            field_29240 = field_34621.method_40464(new class_6914(blockX, blockZ));
            field_29241 = field_34621.method_40464(new class_6914(blockX + 4, blockZ));
            field_29242 = field_34621.method_40464(new class_6914(blockX, blockZ + 4));
            field_29243 = field_34621.method_40464(new class_6914(blockX + 4, blockZ + 4));
        }

        /** updateForX */
        void method_33284(double factorX) {
            field_29245 = class_3532.method_16436(factorX, field_29240, field_29241);
            field_29246 = class_3532.method_16436(factorX, field_29242, field_29243);
        }

        /** updateForZ */
        void method_33285(double factorZ) {
            field_34624 = class_3532.method_16436(factorZ, field_29245, field_29246);
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return context != class_6568.this ? field_34621.method_40464(context) : field_34624;
        }
    }
}
