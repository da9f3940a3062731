// Stand-in for the game's double tag (host; not rebuilt).
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag
{
    public static DoubleTag valueOf(double value)
    {
        return new DoubleTag(value);
    }

    @Override
    public DoubleTag copy()
    {
        return this;
    }
}
