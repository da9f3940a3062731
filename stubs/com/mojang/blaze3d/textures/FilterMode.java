// Stand-in for the game's texture filter mode (host; not rebuilt).
package com.mojang.blaze3d.textures;

public enum FilterMode
{
    NEAREST,
    LINEAR
}
