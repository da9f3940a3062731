package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.resizers.IResizer;

/**
 * A rectangle in GUI pixels: x, y, width and height. Also usable as the fixed resizer another
 * element is laid out against.
 */
public class Area implements IResizer
{
    public int x;
    public int y;
    public int w;
    public int h;

    public Area()
    {}

    public Area(int x, int y, int w, int h)
    {
        this.set(x, y, w, h);
    }

    /** Right edge (exclusive). */
    public int ex()
    {
        return this.x + this.w;
    }

    /** Bottom edge (exclusive). */
    public int ey()
    {
        return this.y + this.h;
    }

    /** Horizontal middle. */
    public int mx()
    {
        return this.x + this.w / 2;
    }

    /** Vertical middle. */
    public int my()
    {
        return this.y + this.h / 2;
    }

    /** Left edge of something w wide centred in this area. */
    public int mx(int w)
    {
        return this.x + (this.w - w) / 2;
    }

    /** Top edge of something h tall centred in this area. */
    public int my(int h)
    {
        return this.y + (this.h - h) / 2;
    }

    /** Left edge of something w wide placed at anchor (0 left, 0.5 centred, 1 right). */
    public int x(float anchor, int w)
    {
        return this.x + (int) ((this.w - w) * anchor);
    }

    /** Half-open: x <= px < ex and y <= py < ey. */
    public boolean isInside(int px, int py)
    {
        return px >= this.x && px < this.ex() && py >= this.y && py < this.ey();
    }

    public boolean isInside(UIContext context)
    {
        return this.isInside(context.mouseX, context.mouseY);
    }

    /** True when the two areas share at least one pixel. */
    public boolean intersects(Area area)
    {
        return this.x < area.ex() && this.y < area.ey() && area.x < this.ex() && area.y < this.ey();
    }

    public void set(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void setSize(int w, int h)
    {
        this.w = w;
        this.h = h;
    }

    public void copy(Area area)
    {
        this.set(area.x, area.y, area.w, area.h);
    }

    /* IResizer: an area lays another area out as a copy of itself */

    @Override
    public void apply(Area area)
    {
        area.copy(this);
    }

    @Override
    public int getX()
    {
        return this.x;
    }

    @Override
    public int getY()
    {
        return this.y;
    }

    @Override
    public int getW()
    {
        return this.w;
    }

    @Override
    public int getH()
    {
        return this.h;
    }

    @Override
    public String toString()
    {
        return "Area[" + this.x + ", " + this.y + ", " + this.w + "x" + this.h + "]";
    }
}
