// Stand-in for the game's byte tag (host; not rebuilt).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag
{
    public static ByteTag valueOf(byte value)
    {
        return new ByteTag(value);
    }

    @Override
    public ByteTag copy()
    {
        return this;
    }
}
