// Stand-in for Minecraft's Component: plain text.
package net.minecraft.network.chat;

public record Component(String text) {
}
