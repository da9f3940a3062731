// Stand-in for the game's player inventory (host; not rebuilt).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** Slots 0-8 are the hotbar, 9-35 the rest, 36-39 the armour and 40 the off hand. */
public class Inventory
{
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public ItemStack getItem(int slot)
    {
        return this.items[slot] == null ? ItemStack.EMPTY : this.items[slot];
    }

    public void setItem(int slot, ItemStack stack)
    {
        this.items[slot] = stack;
    }

    /** The hotbar slot in hand (0-8). */
    public int getSelectedSlot()
    {
        return this.selected;
    }

    public void setSelectedSlot(int slot)
    {
        this.selected = slot;
    }
}
