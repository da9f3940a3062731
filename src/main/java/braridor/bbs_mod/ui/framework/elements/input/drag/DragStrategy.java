package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.utils.Axis;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * One modal drag of a transform: {@link #begin} at a screen point, {@link #update} as the mouse
 * moves, or {@link #applyNumeric} for a typed value. It changes the channels of {@link #axis} and
 * {@link #axis2} (a plane), or all three when neither is set.
 */
public abstract class DragStrategy
{
    protected final DragContext ctx;
    public final TransformOp op;
    public final Axis axis;
    public final Axis axis2;

    /** The transform as it was when the strategy was made; typed values start from it. */
    protected final Transform origin;

    /** Whether {@link #begin} found what it needs; {@link #update} does nothing before. */
    protected boolean hasStart;

    protected DragStrategy(DragContext ctx, TransformOp op, Axis axis, Axis axis2)
    {
        this.ctx = ctx;
        this.op = op;
        this.axis = axis;
        this.axis2 = axis2;

        Transform transform = ctx.transform();

        this.origin = transform == null ? new Transform() : transform.copy();
    }

    public abstract void begin(int mouseX, int mouseY);

    public abstract void update(int mouseX, int mouseY);

    public abstract void applyNumeric(double value);

    /** The change so far as text, or null when there is nothing to show. */
    public abstract String readout();

    public boolean isScaleAll()
    {
        return false;
    }

    /** Whether the channel of this axis changes (all do when no axis is set). */
    protected boolean changes(Axis axis)
    {
        return (this.axis == null && this.axis2 == null) || this.axis == axis || this.axis2 == axis;
    }

    protected double snap(double value, float step)
    {
        return step <= 0F ? value : Math.round(value / step) * (double) step;
    }

    /** A typed scale factor on the changed channels (on all three with {@code all}). */
    protected void numericScale(double value, boolean all)
    {
        float x = this.origin.scale.x;
        float y = this.origin.scale.y;
        float z = this.origin.scale.z;

        if (all || this.changes(Axis.X)) x *= (float) value;
        if (all || this.changes(Axis.Y)) y *= (float) value;
        if (all || this.changes(Axis.Z)) z *= (float) value;

        this.ctx.writeScale(x, y, z);
    }

    protected void appendAxis(StringBuilder builder, String name, float value)
    {
        if (builder.length() > 0)
        {
            builder.append("  ");
        }

        builder.append(name).append(": ").append(String.format("%.4f", value));
    }
}
