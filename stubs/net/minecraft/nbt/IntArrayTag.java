// Stand-in for the game's int array tag (host; not rebuilt).
package net.minecraft.nbt;

public class IntArrayTag implements Tag
{
    private final int[] data;

    public IntArrayTag(int[] data)
    {
        this.data = data;
    }

    public int[] getAsIntArray()
    {
        return this.data;
    }

    @Override
    public IntArrayTag copy()
    {
        return new IntArrayTag(this.data.clone());
    }
}
