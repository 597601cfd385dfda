// Stand-in for Minecraft's ClientboundCustomPayloadPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Holds no payload data.
 */
public record ClientboundCustomPayloadPacket(String channel) implements Packet<ClientGamePacketListener> {
}
