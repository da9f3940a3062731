// Stand-in for the game's shader light setup (host; not rebuilt).
package com.mojang.blaze3d.platform;

public final class Lighting
{
    /** Bytes of the lighting uniform block: two light directions, each a std140 vec3 (16 bytes). */
    public static final int UBO_SIZE = 32;

    private Lighting()
    {}
}
