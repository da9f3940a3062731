// Stand-in for the game's String tag (host; not rebuilt).
package net.minecraft.nbt;

public record StringTag(String value) implements Tag
{
    public static StringTag valueOf(String value)
    {
        return new StringTag(value);
    }

    @Override
    public StringTag copy()
    {
        return this;
    }
}
