// Stand-in for the game's window wrapper (host; not rebuilt).
package com.mojang.blaze3d.platform;

public final class Window
{
    private final long handle;
    private int width;
    private int height;
    private int guiScale;

    /** A window of the given size; handle 0 means there is no native window (headless). */
    public Window(long handle, int width, int height)
    {
        this.handle = handle;
        this.setSize(width, height);
    }

    public long handle()
    {
        return this.handle;
    }

    /** Sets the framebuffer size and recomputes the automatic GUI scale. */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.guiScale = this.calculateScale(0);
    }

    /**
     * The largest scale (up to the requested one; 0 = no limit) at which the scaled GUI is still at
     * least 320x240, e.g. 2 for 854x480.
     */
    public int calculateScale(int requested)
    {
        int scale = 1;

        while (scale != requested && scale < this.width && scale < this.height
            && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240)
        {
            scale++;
        }

        return scale;
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public int getGuiScale()
    {
        return this.guiScale;
    }

    public void setGuiScale(int guiScale)
    {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth()
    {
        return (int) Math.ceil(this.width / (double) this.guiScale);
    }

    public int getGuiScaledHeight()
    {
        return (int) Math.ceil(this.height / (double) this.guiScale);
    }
}
