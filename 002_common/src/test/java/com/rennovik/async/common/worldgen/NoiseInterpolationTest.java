/*
 * Checks that a density from method_40529 on a class_6568 fills a 16 by 16 grid with values built
 * from FILLER at the corners of 4 by 4 cells. By reading the private field_34624 through
 * reflection, it also checks when that value is written: for a plain density only when
 * method_40464 is called, and for an anonymous subclass already after the method_39318,
 * method_39319 and method_39320 calls.
 */
package com.rennovik.async.common.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennovik.async.common.InGame;

import java.lang.reflect.Field;

import net.minecraft.class_3532;
import net.minecraft.class_6568;
import net.minecraft.class_6910;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class NoiseInterpolationTest {
    private static final class_6910 FILLER = point -> Math.sin(point.method_33845() / 5.0) + point.method_33847() / 8.0;

    @Test
    void lazyZUpdatesSampleWhatEagerOnesWouldAndWriteOnlyWhenRead() throws Exception {
        class_6568 chunk = new class_6568();
        class_6568.class_5917 density = chunk.method_40529(FILLER);
        double[] expected = new double[16 * 16];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Example: x = 5 gives cellX = 4 and weight 5 % 4 / 4.0 = 0.25 between the corners
                // at 4 and 8.
                int cellX = x / 4 * 4;
                int cellZ = z / 4 * 4;
                double edgeZ0 = class_3532.method_16436(x % 4 / 4.0, noise(cellX, cellZ), noise(cellX + 4, cellZ));
                double edgeZ1 = class_3532.method_16436(x % 4 / 4.0, noise(cellX, cellZ + 4), noise(cellX + 4, cellZ + 4));
                expected[x * 16 + z] = class_3532.method_16436(z % 4 / 4.0, edgeZ0, edgeZ1);
            }
        }
        assertArrayEquals(expected, chunk.fill(density));

        Field value = class_6568.class_5917.class.getDeclaredField("field_34624");
        value.setAccessible(true);
        chunk.method_39320(0, 0.0);
        // Index 255 is x = 15, z = 15; method_39320 alone has not changed the field.
        assertEquals(expected[255], value.getDouble(density));
        // Index 252 is x = 15, z = 12; the read returns it, and only then does the field hold it.
        assertEquals(expected[252], density.method_40464(chunk));
        assertEquals(expected[252], value.getDouble(density));

        class_6568 custom = new class_6568();
        class_6568.class_5917 subclassed = custom.new class_5917(FILLER) {
        };
        custom.method_39318(0, 0);
        custom.method_39319(0, 0.0);
        custom.method_39320(2, 0.5);
        // Checked without calling method_40464, so for the subclass the value is already written.
        assertEquals(class_3532.method_16436(0.5, noise(0, 0), noise(0, 4)), value.getDouble(subclassed));
    }

    private static double noise(int x, int z) {
        return FILLER.method_40464(new class_6910.class_6914(x, z));
    }
}
