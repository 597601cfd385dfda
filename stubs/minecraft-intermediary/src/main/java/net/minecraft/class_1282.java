// Stand-in for Minecraft's DamageSource (intermediary class_1282): method_5529 is getEntity, the
// entity that caused the damage, or null.
package net.minecraft;

public record class_1282(class_1297 method_5529) {
}
