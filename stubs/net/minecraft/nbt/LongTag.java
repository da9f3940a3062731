// Stand-in for the game's long tag (host; not rebuilt).
package net.minecraft.nbt;

public record LongTag(long value) implements Tag
{
    public static LongTag valueOf(long value)
    {
        return new LongTag(value);
    }

    @Override
    public LongTag copy()
    {
        return this;
    }
}
