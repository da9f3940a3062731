// Stand-in for the game's projection kind (host; not rebuilt).
package com.mojang.blaze3d;

public enum ProjectionType
{
    PERSPECTIVE,
    ORTHOGRAPHIC
}
