// Stand-in for Minecraft's RandomSupport (intermediary class_6673).
package net.minecraft;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lacks the game's 128-bit seed and mixing helpers.
 */
public final class class_6673 {
    private static final AtomicLong field_35140 = new AtomicLong(8682522807148012L);

    private class_6673() {
    }

    /** generateUniqueSeed */
    public static long method_39001() {
        return field_35140.updateAndGet(seed -> seed * 1181783497276652981L) ^ System.nanoTime();
    }
}
