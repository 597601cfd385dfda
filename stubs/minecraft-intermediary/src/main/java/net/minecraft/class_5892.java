// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket (intermediary class_5892).
package net.minecraft;

public record class_5892(String message) implements class_2596<class_2602> {
}
