// Stand-in for the game's data tag (host; not rebuilt).
package net.minecraft.nbt;

public interface Tag
{
    Tag copy();
}
