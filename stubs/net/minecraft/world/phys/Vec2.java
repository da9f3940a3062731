// Stand-in for the game's float pair, used for rotations (host; not rebuilt).
package net.minecraft.world.phys;

public class Vec2
{
    public final float x;
    public final float y;

    public Vec2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return "(" + this.x + ", " + this.y + ")";
    }
}
