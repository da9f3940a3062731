package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Scale drag that measures the cursor's distance from the gizmo on screen.
 *
 * <p>The handle records how far the cursor sat from the gizmo when the drag began, and every
 * movement scales the selected channels by the ratio of the current distance to that starting
 * distance. When the cursor crosses to the other side of the gizmo, the ratio turns negative.
 *
 * <p>If the drag begins again while a start is already recorded, the baseline is recovered from
 * the last ratio, so the scale continues from where it stood instead of jumping.
 */
public class SpringScaleDrag extends DragStrategy
{
    /** True when this handle scales all three channels. */
    private final boolean scaleAll;

    /**
     * Gizmo origin on screen. It is set only when a drag starts fresh, so a resumed drag measures
     * from the same point.
     */
    private final Vector2f center = new Vector2f();
    /**
     * Cursor position where the drag began or resumed. The side test in update measures against
     * it.
     */
    private final Vector2f imval = new Vector2f();

    /** Reference radius: the distance from the gizmo centre when the drag began. */
    private float startDistance = 1f;

    /** Sign carried over from the previous ratio: +1 or -1. */
    private float carrySign = 1f;

    /** The scale at the start of the drag. */
    private final Vector3f startScale = new Vector3f();

    /** The last ratio computed during the drag. */
    private float lastRatio = 1f;

    public SpringScaleDrag(DragContext ctx, Axis axis, Axis axis2, boolean scaleAll)
    {
        super(ctx, TransformOp.SCALE, axis, axis2);

        this.scaleAll = scaleAll;
    }

    /** The handle is scaling all three channels, whatever the modifier says at this moment. */
    @Override
    public boolean isScaleAll()
    {
        return this.scaleAll;
    }

    @Override
    public void begin(int mouseX, int mouseY)
    {
        GizmoDrag gizmoDrag = this.ctx.drag();
        var t = this.ctx.transform();

        // Clearing hasStart makes update do nothing until a later begin succeeds.
        if (gizmoDrag == null || t == null)
        {
            this.hasStart = false;

            return;
        }

        if (this.hasStart)
        {
            /* Continue an existing drag: derive the baseline from the current cursor distance
             * and the last ratio, keeping its magnitude and sign. */
            this.imval.set(mouseX, mouseY);

            // imval was just reset to this cursor, so the side test restarts from here. The
            // earlier side survives only through carrySign.
            float dist = this.distance(mouseX, mouseY);
            float mag = Math.abs(this.lastRatio);

            // The baseline is chosen so the next update repeats the last ratio. For example,
            // lastRatio 2 at 100 px gives 50, and 100 / 50 = 2. A ratio near zero would make the
            // baseline huge, so the raw distance is used and the magnitude restarts at 1.
            this.startDistance = mag < 1e-4f ? Math.max(dist, 1f) : Math.max(dist / mag, 1e-4f);
            // signum of 0 is 0, which would zero every later ratio, so +1 is used instead.
            this.carrySign = Math.signum(this.lastRatio) == 0f ? 1f : Math.signum(this.lastRatio);

            return;
        }

        /* Where the gizmo stands on screen: the reference radius below is measured out from here. */
        if (!gizmoDrag.projectToScreen(gizmoDrag.gizmoOrigin, this.center))
        {
            this.hasStart = false;

            return;
        }

        this.imval.set(mouseX, mouseY);

        /* A cursor grabbed on the centre has no radius: clamp to avoid dividing by zero. */
        this.startDistance = Math.max(this.distance(mouseX, mouseY), 1f);
        this.carrySign = 1f;

        // Taken only on a fresh start. A resume keeps scaling the original scale rather than the
        // last written one.
        this.startScale.set(t.scale);
        this.hasStart = true;
    }

    @Override
    public void update(int mouseX, int mouseY)
    {
        var t = this.ctx.transform();

        if (!this.hasStart || t == null)
        {
            return;
        }

        // For example, 40 px at start and 80 px now gives 2, so the scale doubles.
        float ratio = this.distance(mouseX, mouseY) / this.startDistance * this.carrySign;

        /* If the cursor is on the opposite side of the gizmo from where it started, flip the ratio. */
        float dotSides = (this.center.x - mouseX) * (this.center.x - this.imval.x)
            + (this.center.y - mouseY) * (this.center.y - this.imval.y);

        // A negative dot product means the two vectors from the centre are more than 90 degrees
        // apart.
        if (dotSides < 0f)
        {
            ratio = -ratio;
        }

        // Stored before snapping, so the readout and a resumed drag use the unsnapped ratio.
        this.lastRatio = ratio;

        if (this.ctx.shouldSnap(TransformOp.SCALE))
        {
            ratio = (float) this.snap(ratio, BBSSettings.snapScale.get().floatValue());
        }

        // Ctrl is read on every move, so holding it mid-drag switches to all channels.
        boolean all = this.scaleAll || Window.isCtrlPressed();
        // Channels that are not selected keep their start value, not the last written one.
        Vector3f s = new Vector3f(this.startScale);

        if (all || this.axis == Axis.X || this.axis2 == Axis.X)
        {
            s.x = this.startScale.x * ratio;
        }

        if (all || this.axis == Axis.Y || this.axis2 == Axis.Y)
        {
            s.y = this.startScale.y * ratio;
        }

        if (all || this.axis == Axis.Z || this.axis2 == Axis.Z)
        {
            s.z = this.startScale.z * ratio;
        }

        this.ctx.writeScale(s.x, s.y, s.z);
    }

    /** Screen distance from the cursor to the gizmo centre. */
    private float distance(int mouseX, int mouseY)
    {
        return (float) Math.hypot(this.center.x - mouseX, this.center.y - mouseY);
    }

    @Override
    public void applyNumeric(double value)
    {
        this.numericScale(value, this.scaleAll || Window.isCtrlPressed());
    }

    @Override
    public String readout()
    {
        StringBuilder b = new StringBuilder();
        boolean all = this.scaleAll || Window.isCtrlPressed();

        if (all)
        {
            /* One ratio for all channels: show it once. */
            return String.format("%.4f", this.lastRatio);
        }

        if (this.axis == Axis.X || this.axis2 == Axis.X) this.appendAxis(b, "X", this.lastRatio);
        if (this.axis == Axis.Y || this.axis2 == Axis.Y) this.appendAxis(b, "Y", this.lastRatio);
        if (this.axis == Axis.Z || this.axis2 == Axis.Z) this.appendAxis(b, "Z", this.lastRatio);

        return b.length() == 0 ? null : b.toString();
    }
}
