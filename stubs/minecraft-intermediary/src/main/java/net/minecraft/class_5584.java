// Stand-in for Minecraft's Visibility (intermediary class_5584): HIDDEN, TRACKED, TICKING.
package net.minecraft;

public enum class_5584 {
    field_27289,
    field_27290,
    field_27291
}
