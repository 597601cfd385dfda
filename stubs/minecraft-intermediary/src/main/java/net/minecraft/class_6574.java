// Stand-in for Minecraft's PositionalRandomFactory (intermediary class_6574).
package net.minecraft;

@FunctionalInterface
public interface class_6574 {
    /** at */
    class_5819 method_33851(int x, int y, int z);
}
