// Stand-in for Minecraft's PacketSendListener.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PacketSendListener {
    /** onFailure: the packet to send instead when this one could not be. */
    @Nullable
    Packet<?> m_243103_();
}
