// Stand-in for the game's player inventory (host; not rebuilt).
package net.minecraft.world.entity.player;

public class Inventory
{
    private int selected;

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
