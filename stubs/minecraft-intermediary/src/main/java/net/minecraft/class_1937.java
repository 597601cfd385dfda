// Stand-in for Minecraft's Level (intermediary class_1937): its random and the thread it runs on.
package net.minecraft;

public class class_1937 {
    public final class_5819 field_9229 = new class_6575(class_6673.method_39001());
    private final Thread field_17086 = Thread.currentThread();
}
