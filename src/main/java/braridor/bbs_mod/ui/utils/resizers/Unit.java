package braridor.bbs_mod.ui.utils.resizers;

/**
 * One axis of a {@link Flex}: value is a fraction of the relative rectangle, offset is added in
 * pixels. For x/y, anchor moves the element by that fraction of its own size (0.5 centres it on the
 * point). For w/h, a target makes the size reach up to the target's point at targetAnchor; min and
 * max clamp the size when they are above 0.
 */
public class Unit
{
    public float value;
    public int offset;
    public float anchor;
    public IResizer target;
    public float targetAnchor;
    public int min;
    public int max;

    public void set(float value, int offset)
    {
        this.value = value;
        this.offset = offset;
    }

    /** The fraction alone; the offset becomes 0. */
    public void set(float value)
    {
        this.set(value, 0);
    }

    public void reset()
    {
        this.value = 0F;
        this.offset = 0;
        this.anchor = 0F;
        this.target = null;
        this.targetAnchor = 0F;
        this.min = 0;
        this.max = 0;
    }

    /** The size along this axis for a relative size, clamped to min/max. */
    public int size(int relative)
    {
        return this.clamp((int) (this.value * relative) + this.offset);
    }

    public int clamp(int size)
    {
        if (this.min > 0)
        {
            size = Math.max(size, this.min);
        }

        if (this.max > 0)
        {
            size = Math.min(size, this.max);
        }

        return size;
    }

    /** True when a size was set (a fraction, an offset or a target). */
    public boolean isSet()
    {
        return this.value != 0F || this.offset != 0 || this.target != null;
    }
}
