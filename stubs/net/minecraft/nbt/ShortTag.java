// Stand-in for the game's short tag (host; not rebuilt).
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag
{
    public static ShortTag valueOf(short value)
    {
        return new ShortTag(value);
    }

    @Override
    public ShortTag copy()
    {
        return this;
    }
}
