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

    /** This direction at length 1; a zero pair stays zero. */
    public Vec2 normalized()
    {
        float length = (float) Math.sqrt(this.x * this.x + this.y * this.y);

        return length == 0F ? this : new Vec2(this.x / length, this.y / length);
    }

    @Override
    public String toString()
    {
        return "(" + this.x + ", " + this.y + ")";
    }
}
