package braridor.bbs_mod.ui.utils.resizers;

import braridor.bbs_mod.ui.utils.Area;

/**
 * The default resizer: position and size relative to a rectangle (the relative resizer, or the
 * parent's area when none is set).
 *
 * x = rel.x + x.value * rel.w + x.offset - x.anchor * w, and the same for y. w = w.value * rel.w +
 * w.offset, or, with a target, the distance from x to the target's point at targetAnchor plus
 * offset; min/max clamp it.
 */
public class Flex implements IResizer
{
    public final Unit x = new Unit();
    public final Unit y = new Unit();
    public final Unit w = new Unit();
    public final Unit h = new Unit();

    /** The rectangle this flex is relative to; null means the parent's area. */
    public IResizer relative;
    /** Runs after this flex, e.g. a layout of the element's children. */
    public IResizer post;

    private final Area computed = new Area();

    @Override
    public void apply(Area area)
    {
        this.apply(area, null);
    }

    /** Lays out against the relative resizer, or against parent when none is set. */
    public void apply(Area area, IResizer parent)
    {
        IResizer rel = this.relative != null ? this.relative : parent;
        int rx = rel == null ? 0 : rel.getX();
        int ry = rel == null ? 0 : rel.getY();
        int rw = rel == null ? 0 : rel.getW();
        int rh = rel == null ? 0 : rel.getH();

        int x = rx + (int) (this.x.value * rw) + this.x.offset;
        int y = ry + (int) (this.y.value * rh) + this.y.offset;
        int w = this.w.target != null
            ? this.w.clamp(this.w.target.getX() + (int) (this.w.target.getW() * this.w.targetAnchor) + this.w.offset - x)
            : this.w.size(rw);
        int h = this.h.target != null
            ? this.h.clamp(this.h.target.getY() + (int) (this.h.target.getH() * this.h.targetAnchor) + this.h.offset - y)
            : this.h.size(rh);

        x -= (int) (w * this.x.anchor);
        y -= (int) (h * this.y.anchor);

        this.computed.set(x, y, w, h);
        area.set(x, y, w, h);
    }

    @Override
    public int getX()
    {
        return this.computed.x;
    }

    @Override
    public int getY()
    {
        return this.computed.y;
    }

    @Override
    public int getW()
    {
        return this.computed.w;
    }

    @Override
    public int getH()
    {
        return this.computed.h;
    }
}
