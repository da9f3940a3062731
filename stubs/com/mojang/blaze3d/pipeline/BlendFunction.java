// Stand-in for the game's blend function of a pipeline (host; not rebuilt).
package com.mojang.blaze3d.pipeline;

public enum BlendFunction
{
    TRANSLUCENT
}
