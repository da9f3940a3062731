// Stand-in for the game's list tag (host; not rebuilt).
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag
{
    @Override
    public ListTag copy()
    {
        ListTag copy = new ListTag();

        for (Tag tag : this)
        {
            copy.add(tag.copy());
        }

        return copy;
    }
}
