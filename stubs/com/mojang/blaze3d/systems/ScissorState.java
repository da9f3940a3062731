// Stand-in for the game's scissor rectangle state (host; not rebuilt).
package com.mojang.blaze3d.systems;

public class ScissorState
{
    private boolean enabled;
    private int x;
    private int y;
    private int width;
    private int height;

    public ScissorState()
    {}

    /** A copy of the other state. */
    public ScissorState(ScissorState other)
    {
        this.setFrom(other);
    }

    public void enable(int x, int y, int width, int height)
    {
        this.enabled = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void disable()
    {
        this.enabled = false;
    }

    public void setFrom(ScissorState other)
    {
        this.enabled = other.enabled;
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public boolean enabled()
    {
        return this.enabled;
    }

    public int x()
    {
        return this.x;
    }

    public int y()
    {
        return this.y;
    }

    public int width()
    {
        return this.width;
    }

    public int height()
    {
        return this.height;
    }
}
