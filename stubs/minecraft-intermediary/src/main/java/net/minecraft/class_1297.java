// Stand-in for Minecraft's Entity (intermediary class_1297): a level and a block-sized box.
package net.minecraft;

public class class_1297 implements class_5568 {
    public final class_1937 field_6002;
    private class_238 field_6005 = new class_238(0, 0, 0, 1, 1, 1);

    public class_1297(class_1937 level) {
        this.field_6002 = level;
    }

    /** setPos */
    public void method_5814(double x, double y, double z) {
        this.field_6005 = new class_238(x, y, z, x + 1, y + 1, z + 1);
    }

    @Override
    public class_238 method_5829() {
        return field_6005;
    }

    /** canBeCollidedWith: solid entities (boats, minecarts, shulkers) override this. */
    public boolean method_30948() {
        return false;
    }
}
