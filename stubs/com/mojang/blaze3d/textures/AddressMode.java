// Stand-in for the game's texture address (wrap) mode (host; not rebuilt).
package com.mojang.blaze3d.textures;

public enum AddressMode
{
    REPEAT,
    CLAMP_TO_EDGE
}
