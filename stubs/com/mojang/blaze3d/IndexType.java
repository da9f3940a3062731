// Stand-in for the game's index buffer element type (host; not rebuilt).
package com.mojang.blaze3d;

public enum IndexType
{
    SHORT(2),
    INT(4);

    public final int bytes;

    IndexType(int bytes)
    {
        this.bytes = bytes;
    }

    /** The smallest type that can address the given number of vertices. */
    public static IndexType least(int vertices)
    {
        return (vertices & 0xFFFF0000) != 0 ? INT : SHORT;
    }
}
