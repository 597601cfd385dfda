// Stand-in for Minecraft's Component (intermediary class_2561): plain text.
package net.minecraft;

public record class_2561(String text) {
}
