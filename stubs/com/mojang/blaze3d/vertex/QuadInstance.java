// Stand-in for the game's per-quad draw attributes (light, overlay, colour) (host; not rebuilt).
package com.mojang.blaze3d.vertex;

public class QuadInstance
{
    private int lightCoords;
    private int overlayCoords;
    private int color = -1;

    public void setLightCoords(int lightCoords)
    {
        this.lightCoords = lightCoords;
    }

    public void setOverlayCoords(int overlayCoords)
    {
        this.overlayCoords = overlayCoords;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public int lightCoords()
    {
        return this.lightCoords;
    }

    public int overlayCoords()
    {
        return this.overlayCoords;
    }

    public int color()
    {
        return this.color;
    }
}
