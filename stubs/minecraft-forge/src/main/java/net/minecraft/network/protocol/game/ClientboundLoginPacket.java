// Stand-in for Minecraft's ClientboundLoginPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Only a player name.
 */
public record ClientboundLoginPacket(String player) implements Packet<ClientGamePacketListener> {
}
