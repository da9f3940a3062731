package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Rotate drag: the angle the cursor sweeps around the gizmo on screen turns the transform about
 * the camera's view axis, or with an axis about that axis (its angle channel alone).
 */
public class ViewRotateDrag extends DragStrategy
{
    private final Vector2f center = new Vector2f();
    private float startAngle;
    private float angle;

    public ViewRotateDrag(DragContext ctx, Axis axis)
    {
        super(ctx, TransformOp.ROTATE, axis, null);
    }

    @Override
    public void begin(int mouseX, int mouseY)
    {
        GizmoDrag drag = this.ctx.drag();

        if (drag == null || this.ctx.transform() == null || !drag.projectToScreen(drag.gizmoOrigin, this.center))
        {
            this.hasStart = false;

            return;
        }

        /* A resumed drag keeps the angle turned so far */
        this.startAngle = this.screenAngle(mouseX, mouseY) - (this.hasStart ? this.angle : 0F);
        this.hasStart = true;
    }

    @Override
    public void update(int mouseX, int mouseY)
    {
        if (!this.hasStart)
        {
            return;
        }

        float raw = this.screenAngle(mouseX, mouseY) - this.startAngle;

        /* Accumulate the shortest step from the last angle so the sweep can pass a full turn */
        this.angle += (float) Math.IEEEremainder(raw - this.angle, Math.PI * 2);
        this.write(this.angle);
    }

    /** Screen angle of the cursor around the gizmo, counter-clockwise as seen (screen Y points down). */
    private float screenAngle(int mouseX, int mouseY)
    {
        return (float) Math.atan2(this.center.y - mouseY, mouseX - this.center.x);
    }

    @Override
    public void applyNumeric(double value)
    {
        this.angle = (float) Math.toRadians(value);
        this.write(this.angle);
    }

    private void write(float angle)
    {
        GizmoDrag drag = this.ctx.drag();
        Vector3f rotate = new Vector3f(this.origin.rotate);

        if (this.axis != null)
        {
            /* Counter-clockwise on screen is counter-clockwise about the axis when it points at the camera */
            Vector3f direction = new Vector3f(this.axis == Axis.X ? 1 : 0, this.axis == Axis.Y ? 1 : 0, this.axis == Axis.Z ? 1 : 0);
            float sign = drag == null || drag.view.transformDirection(direction).z >= 0F ? 1F : -1F;

            rotate.setComponent(this.axis.ordinal(), rotate.get(this.axis.ordinal()) + angle * sign);
        }
        else if (drag != null)
        {
            /* About the view axis: the direction from the gizmo towards the camera, in world space */
            Vector3f towardsCamera = new Vector3f(drag.view.invert(new Matrix4f()).transformDirection(new Vector3f(0F, 0F, 1F)));
            Quaternionf turned = new Quaternionf().rotationAxis(angle, towardsCamera).mul(new Quaternionf().rotationZYX(rotate.z, rotate.y, rotate.x));

            turned.getEulerAnglesZYX(rotate);
        }

        this.ctx.writeRotate(rotate.x, rotate.y, rotate.z);
    }

    @Override
    public String readout()
    {
        return String.format("%.2f°", Math.toDegrees(this.angle));
    }
}
