// Stand-in for Minecraft's Boat (intermediary class_1690): an entity others collide with.
package net.minecraft;

public class class_1690 extends class_1297 {
    public class_1690(class_1937 level) {
        super(level);
    }

    @Override
    public boolean method_30948() {
        return true;
    }
}
