// Stand-in for the game's kind of shader uniform (host; not rebuilt).
package com.mojang.blaze3d.shaders;

public enum UniformType
{
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
