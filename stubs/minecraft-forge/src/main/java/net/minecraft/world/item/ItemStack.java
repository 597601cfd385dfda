// Stand-in for Minecraft's ItemStack: an item's name and count.
package net.minecraft.world.item;

public class ItemStack {
    private final String f_41589_;
    private int f_41587_;

    public ItemStack(String item, int count) {
        this.f_41589_ = item;
        this.f_41587_ = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        // Count alone decides; Minecraft also reports air stacks as empty.
        return f_41587_ <= 0;
    }

    /** copy */
    public ItemStack m_41777_() {
        return new ItemStack(f_41589_, f_41587_);
    }

    /** setCount */
    public void m_41764_(int count) {
        f_41587_ = count;
    }

    @Override
    public String toString() {
        return f_41587_ + " " + f_41589_;
    }
}
