// Stand-in for the game's GUI screen rectangle (host; not rebuilt).
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** An axis-aligned rectangle in GUI pixels: left/top corner plus width and height. */
public final class ScreenRectangle
{
    /**
     * Left and top are kept as plain ints here, unlike the game's record, which holds them in a
     * ScreenPosition and offers position().
     */
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public ScreenRectangle(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int left()
    {
        return this.left;
    }

    public int top()
    {
        return this.top;
    }

    public int width()
    {
        return this.width;
    }

    public int height()
    {
        return this.height;
    }

    public int right()
    {
        return this.left + this.width;
    }

    public int bottom()
    {
        return this.top + this.height;
    }

    /** The overlap with the other rectangle, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other)
    {
        int l = Math.max(this.left, other.left);
        int t = Math.max(this.top, other.top);
        int r = Math.min(this.right(), other.right());
        int b = Math.min(this.bottom(), other.bottom());

        return r <= l || b <= t ? null : new ScreenRectangle(l, t, r - l, b - t);
    }

    /** The axis-aligned bounds of the four corners after the pose, rounded outwards. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose)
    {
        Vector2f a = pose.transformPosition(this.left, this.top, new Vector2f());
        Vector2f b = pose.transformPosition(this.right(), this.top, new Vector2f());
        Vector2f c = pose.transformPosition(this.left, this.bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(this.right(), this.bottom(), new Vector2f());
        int l = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int t = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int r = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int bo = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));

        return new ScreenRectangle(l, t, r - l, bo - t);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ScreenRectangle o && o.left == this.left && o.top == this.top && o.width == this.width && o.height == this.height;
    }

    @Override
    public int hashCode()
    {
        return ((this.left * 31 + this.top) * 31 + this.width) * 31 + this.height;
    }

    @Override
    public String toString()
    {
        return "ScreenRectangle[" + this.left + ", " + this.top + ", " + this.width + "x" + this.height + "]";
    }
}
