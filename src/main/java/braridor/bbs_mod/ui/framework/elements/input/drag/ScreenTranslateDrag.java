/*
 * Moves a transform's translation so it follows the cursor. begin stores the unprojected grab
 * point, each update takes the unprojected cursor minus that point as the delta, and write adds
 * the delta to the origin translation on the changed channels only. The delta persists between
 * calls, so readout can show it and a second begin resumes from it instead of from zero.
 * applyNumeric replaces the delta with the typed value on every changed channel.
 */
package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;

import org.joml.Vector3d;

/**
 * Translate drag: the point grabbed on the plane through the gizmo facing the camera follows the
 * cursor; with an axis (or a plane of two axes) only those channels move.
 */
public class ScreenTranslateDrag extends DragStrategy
{
    /**
     * Point under the cursor at begin, pulled back by any delta already applied, so later deltas
     * are still measured from the first grab.
     */
    private final Vector3d grabbed = new Vector3d();
    /**
     * Offset from origin.translate that was written last; readout and a resumed begin both read
     * it.
     */
    private final Vector3d delta = new Vector3d();

    public ScreenTranslateDrag(DragContext ctx, Axis axis, Axis axis2)
    {
        super(ctx, TransformOp.TRANSLATE, axis, axis2);
    }

    @Override
    public void begin(int mouseX, int mouseY)
    {
        GizmoDrag drag = this.ctx.drag();

        // Without a frame or a transform the drag stays unstarted, and update then ignores the
        // mouse.
        if (drag == null || this.ctx.transform() == null)
        {
            this.hasStart = false;

            return;
        }

        /* A resumed drag keeps the distance moved so far */
        this.grabbed.set(drag.unprojectAtGizmo(mouseX, mouseY)).sub(this.hasStart ? this.delta : new Vector3d());
        this.hasStart = true;
    }

    @Override
    public void update(int mouseX, int mouseY)
    {
        GizmoDrag drag = this.ctx.drag();

        if (!this.hasStart || drag == null)
        {
            return;
        }

        // Example: the grab unprojected to (1,0,0) and the cursor now unprojects to (3,0,0), so
        // the delta is (2,0,0); with axis X alone, only x moves, to origin x + 2.
        this.delta.set(drag.unprojectAtGizmo(mouseX, mouseY)).sub(this.grabbed);
        this.write(this.delta.x, this.delta.y, this.delta.z);
    }

    @Override
    public void applyNumeric(double value)
    {
        // Setting delta as well keeps readout and a later resumed begin consistent with the typed
        // value.
        this.delta.set(value, value, value);
        this.write(value, value, value);
    }

    private void write(double x, double y, double z)
    {
        // Always added to the origin, never to the current transform, so repeated updates do not
        // pile up; channels that do not change keep their origin value.
        this.ctx.writeTranslate(
            this.origin.translate.x + (this.changes(Axis.X) ? (float) x : 0F),
            this.origin.translate.y + (this.changes(Axis.Y) ? (float) y : 0F),
            this.origin.translate.z + (this.changes(Axis.Z) ? (float) z : 0F)
        );
    }

    @Override
    public String readout()
    {
        StringBuilder b = new StringBuilder();

        if (this.changes(Axis.X)) this.appendAxis(b, "X", (float) this.delta.x);
        if (this.changes(Axis.Y)) this.appendAxis(b, "Y", (float) this.delta.y);
        if (this.changes(Axis.Z)) this.appendAxis(b, "Z", (float) this.delta.z);

        return b.toString();
    }
}
