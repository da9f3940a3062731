// Stand-in for the game's item (host; not rebuilt).
package net.minecraft.world.item;

public class Item
{
    public Item()
    {}
}
