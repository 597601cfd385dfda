// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Message is plain text.
 */
public record ClientboundPlayerCombatKillPacket(String message) implements Packet<ClientGamePacketListener> {
}
