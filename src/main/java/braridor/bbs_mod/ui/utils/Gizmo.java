package braridor.bbs_mod.ui.utils;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.graphics.Draw;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformOp;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.GizmoZug;
import braridor.bbs_mod.utils.Axis;

import org.joml.Matrix4f;

/**
 * The transform gizmo: arrows, plane pads and scale cubes along the axes, rotation rings and a
 * camera-facing ring. Each handle has a picking index (1 to {@link StencilMap#GIZMO_HANDLES});
 * a handle found under the mouse starts an edit of the transform locked to its axes.
 */
public class Gizmo
{
    public static final Gizmo INSTANCE = new Gizmo();

    /** Length and half thickness of the arrows (before the settings' scale). */
    public static final float AXIS_SIZE = 0.25F;
    public static final float AXIS_OFFSET = 0.01F;

    public Mode mode = Mode.ALL;

    private final GizmoRinge ringe = new GizmoRinge();
    /** Target of the hovered handle's highlight (made when the highlight is first drawn). */
    private StencilFormFramebuffer sphereHighlight;
    private Handle dragged;
    private UIPropTransform transform;

    public enum Op
    {
        MOVE, SCALE, ROTATE, SCREEN, SCALE_ALL, VIEW, TRACKBALL
    }

    /** Which operations' handles the gizmo shows. */
    public enum Mode
    {
        ALL;

        public boolean shows(Op op)
        {
            return true;
        }
    }

    public enum Handle
    {
        MOVE_X(Op.MOVE, 1, Axis.X, null), MOVE_Y(Op.MOVE, 2, Axis.Y, null), MOVE_Z(Op.MOVE, 3, Axis.Z, null),
        MOVE_XZ(Op.MOVE, 4, Axis.X, Axis.Z), MOVE_XY(Op.MOVE, 5, Axis.X, Axis.Y), MOVE_ZY(Op.MOVE, 6, Axis.Z, Axis.Y),
        SCALE_X(Op.SCALE, 7, Axis.X, null), SCALE_Y(Op.SCALE, 8, Axis.Y, null), SCALE_Z(Op.SCALE, 9, Axis.Z, null),
        SCALE_XZ(Op.SCALE, 10, Axis.X, Axis.Z), SCALE_XY(Op.SCALE, 11, Axis.X, Axis.Y), SCALE_ZY(Op.SCALE, 12, Axis.Z, Axis.Y),
        ROTATE_X(Op.ROTATE, 13, Axis.X, null), ROTATE_Y(Op.ROTATE, 14, Axis.Y, null), ROTATE_Z(Op.ROTATE, 15, Axis.Z, null),
        TRACKBALL(Op.TRACKBALL, 16, null, null), VIEW(Op.VIEW, 17, null, null),
        SCREEN(Op.SCREEN, 18, null, null), SCALE_ALL(Op.SCALE_ALL, 19, null, null);

        public final Op op;
        public final int index;
        private final Axis axis;
        private final Axis axis2;

        Handle(Op op, int index, Axis axis, Axis axis2)
        {
            this.op = op;
            this.index = index;
            this.axis = axis;
            this.axis2 = axis2;
        }

        /** The handle of a picking index (they count from 1 in this order), or null (0 or a form's index). */
        public static Handle of(int index)
        {
            return index >= 1 && index <= values().length ? values()[index - 1] : null;
        }

        private TransformOp transformOp()
        {
            return switch (this.op)
            {
                case MOVE, SCREEN -> TransformOp.TRANSLATE;
                case SCALE, SCALE_ALL -> TransformOp.SCALE;
                case ROTATE, VIEW, TRACKBALL -> TransformOp.ROTATE;
            };
        }
    }

    /** Starts the edit of the transform that dragging the handle makes (letting go keeps it). */
    public void start(Handle handle, UIPropTransform transform)
    {
        transform.enableHandle(handle.transformOp(), handle.axis, handle.axis2);

        if (transform.isEditing())
        {
            this.dragged = handle;
            this.transform = transform;
        }
    }

    /** The handle being dragged, or null when no handle's edit is running. */
    public Handle activeDragHandle()
    {
        if (this.dragged != null && !this.transform.isEditing())
        {
            this.dragged = null;
            this.transform = null;
        }

        return this.dragged;
    }

    /** The arrows' own scale (none besides the settings'). */
    public float combinedInnerScale()
    {
        return 1F;
    }

    public void updateVbos()
    {
        this.ringe.auffrischen();
    }

    public void drawOccludedRing(PoseStack stack, Axis axis, float radius, float thickness, float r, float g, float b)
    {
        this.ringe.abschnittZeichnen(stack, axis, radius, thickness, 0F, 360F, r, g, b);
    }

    public void drawCachedRingBillboard(PoseStack stack, float r, float g, float b, float a)
    {
        this.ringe.billboardGecachtZeichnen(stack, r, g, b, a, 1F);
    }

    /** The picking pass: the handles, each in its index as colour, into the registered picking target. */
    public void auswahlZeichnen(PoseStack stack, StencilMap map)
    {
        GizmoAuswahl.achsenZeichnen(this, stack, map, AXIS_SIZE, AXIS_OFFSET);
    }

    /** The target of the hovered handle's highlight, made at the given size. */
    public StencilFormFramebuffer sphereHighlight(int width, int height)
    {
        if (this.sphereHighlight == null)
        {
            this.sphereHighlight = new StencilFormFramebuffer();
            this.sphereHighlight.setup(Link.bbs("gizmo_sphere_highlight"));
        }

        this.sphereHighlight.resize(width, height);

        return this.sphereHighlight;
    }

    /**
     * Draws the gizmo into the current picture-in-picture target: {@code ansicht} places it (view
     * and position), {@code viewportSkalierung} sizes it.
     */
    public void zeichneInTextur(Matrix4f ansicht, float viewportSkalierung)
    {
        PoseStack stack = new PoseStack();
        float scale = BBSSettings.axesScale.get();
        float size = AXIS_SIZE * scale;
        float t = AXIS_OFFSET * scale * BBSSettings.axesThickness.get();
        Handle active = this.activeDragHandle();

        stack.mulPose(ansicht);
        stack.scale(viewportSkalierung, viewportSkalierung, viewportSkalierung);

        try (ByteBufferBuilder speicher = new ByteBufferBuilder(8192))
        {
            BufferBuilder builder = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            Draw.fillBox(builder, stack, 0, -t, -t, size, t, t, light(active, Handle.MOVE_X), 0F, 0F);
            Draw.fillBox(builder, stack, -t, 0, -t, t, size, t, 0F, light(active, Handle.MOVE_Y), 0F);
            Draw.fillBox(builder, stack, -t, -t, 0, t, t, size, 0F, 0F, light(active, Handle.MOVE_Z));
            GizmoZug.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, true), builder.build(), RenderSystem.getModelViewMatrixCopy(), null);
        }

        if (!BBSSettings.rotateHideRings.get())
        {
            this.ringe.auffrischen();
            this.ringe.ringZeichnen(stack, Axis.X, 1F, 0F, 0F, 1F);
            this.ringe.ringZeichnen(stack, Axis.Y, 0F, 1F, 0F, 1F);
            this.ringe.ringZeichnen(stack, Axis.Z, 0F, 0F, 1F, 1F);
        }
    }

    /** While a handle is dragged, the other arrows are dimmed. */
    private static float light(Handle active, Handle handle)
    {
        return active == null || active == handle ? 1F : 0.5F;
    }
}
