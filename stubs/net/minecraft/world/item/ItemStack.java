// Stand-in for the game's item stack (host; not rebuilt).
package net.minecraft.world.item;

public final class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int popTime;

    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
    }

    public Item getItem()
    {
        return this.item;
    }

    public int getCount()
    {
        return this.count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /** True when both stacks hold the same item (counts may differ). */
    public static boolean isSameItem(ItemStack a, ItemStack b)
    {
        return a.getItem() == b.getItem();
    }

    public int getPopTime()
    {
        return this.popTime;
    }

    /** Ticks of the pick-up bounce shown in the hotbar. */
    public void setPopTime(int popTime)
    {
        this.popTime = popTime;
    }

    public boolean isEmpty()
    {
        return this == EMPTY || this.item == null || this.count <= 0;
    }

    public ItemStack copy()
    {
        return this.isEmpty() ? EMPTY : new ItemStack(this.item, this.count);
    }
}
