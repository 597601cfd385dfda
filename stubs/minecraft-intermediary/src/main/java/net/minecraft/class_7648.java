// Stand-in for Minecraft's PacketSendListener (intermediary class_7648).
package net.minecraft;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface class_7648 {
    /** onFailure: the packet to send instead when this one could not be. */
    @Nullable
    class_2596<?> method_45086();
}
