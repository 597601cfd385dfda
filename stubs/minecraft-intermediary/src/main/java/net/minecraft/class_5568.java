// Stand-in for Minecraft's EntityAccess (intermediary class_5568): what an entity section holds.
package net.minecraft;

public interface class_5568 {
    /** getBoundingBox */
    class_238 method_5829();
}
