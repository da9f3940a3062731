/*
 * Draws the gizmo's rotation rings and its move and scale handles as flat shapes whose red channel
 * carries a picking id, so each handle covers its own colour in the pick target. achsenZeichnen is
 * the entry point: it wraps the work in a Sammelpass begin/end pair and hands over to
 * kennungenZeichnen. kennungenZeichnen decides which groups to draw from the gizmo's mode and the
 * handle currently being dragged. Rings go through the gizmo's own ring helpers, while bars, plane
 * pads and cubes are collected into one triangle buffer and submitted once at the end. While a
 * handle is dragged the other handles are skipped, though the centre box at the origin is drawn
 * whenever move or scale handles are.
 */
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
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.Sammelpass;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.Axis;

final class GizmoAuswahl
{
    /**
     * The finally block ends the Sammelpass even when drawing throws, so every beginnen is matched
     * by a beenden.
     */
    static void achsenZeichnen(Gizmo gizmo, PoseStack stack, StencilMap map, float axisSize, float axisOffset)
    {
        Sammelpass.beginnen();

        try
        {
            kennungenZeichnen(gizmo, stack, map, axisSize, axisOffset);
        }
        finally
        {
            Sammelpass.beenden();
        }
    }

    private static void kennungenZeichnen(Gizmo gizmo, PoseStack stack, StencilMap map, float axisSize, float axisOffset)
    {
        /* Global gizmo scale and thickness from the settings */
        float scale = BBSSettings.axesScale.get();
        float thickness = BBSSettings.axesThickness.get();

        Gizmo.Handle active = gizmo.activeDragHandle();
        // Each flag needs the mode to include the operation and, during a drag, the dragged
        // handle's operation to belong to that group, so dragging one kind of handle hides the
        // other groups.
        boolean showMove = gizmo.mode.shows(Gizmo.Op.MOVE) && (active == null || active.op == Gizmo.Op.MOVE || active.op == Gizmo.Op.SCREEN);
        boolean showScale = gizmo.mode.shows(Gizmo.Op.SCALE) && (active == null || active.op == Gizmo.Op.SCALE || active.op == Gizmo.Op.SCALE_ALL);
        boolean showRotate = gizmo.mode.shows(Gizmo.Op.ROTATE) && (active == null || active.op == Gizmo.Op.ROTATE || active.op == Gizmo.Op.VIEW || active.op == Gizmo.Op.TRACKBALL);
        // Length is scaled by the settings scale times the gizmo's combined inner scale,
        // half-width by scale times thickness: axisSize 0.25 with axesScale 2 and inner scale 1
        // gives bars 0.5 long, and axisOffset 0.01 with thickness 1.5 gives a half-width of 0.03.
        axisSize *= scale * gizmo.combinedInnerScale();
        axisOffset *= scale * thickness;

        /* Rotation rings are drawn first, the move/scale handles go into
         * a separate triangle pass after that block. The red channel of
         * every handle carries its picking id. */
        Gizmo.Handle moveX = showMove ? Gizmo.Handle.MOVE_X : Gizmo.Handle.SCALE_X;
        // With move hidden, the bars and plane pads are drawn under the SCALE_* handles instead,
        // so scale-only mode reuses the same geometry; with both shown, the bars pick as move and
        // scaling is reached through the end cubes.
        Gizmo.Handle moveY = showMove ? Gizmo.Handle.MOVE_Y : Gizmo.Handle.SCALE_Y;
        Gizmo.Handle moveZ = showMove ? Gizmo.Handle.MOVE_Z : Gizmo.Handle.SCALE_Z;
        Gizmo.Handle moveXZ = showMove ? Gizmo.Handle.MOVE_XZ : Gizmo.Handle.SCALE_XZ;
        Gizmo.Handle moveXY = showMove ? Gizmo.Handle.MOVE_XY : Gizmo.Handle.SCALE_XY;
        Gizmo.Handle moveZY = showMove ? Gizmo.Handle.MOVE_ZY : Gizmo.Handle.SCALE_ZY;

        if (showRotate)
        {
            // updateVbos runs whenever rotation is shown, even when rotateHideRings suppresses the
            // axis rings.
            gizmo.updateVbos();

            if (!BBSSettings.rotateHideRings.get())
            {
                // Same radius and width formulas as GizmoRinge's cached ring, 0.22 × scale and
                // 0.02 × scale × thickness, e.g. 0.44 and 0.06 at scale 2 and thickness 1.5.
                float stencilThickness = 0.02F * scale * thickness;
                float r = 0.22F * scale;

                if (active == null || active == Gizmo.Handle.ROTATE_Z)
                {
                    // Ring ids are literal red values, unlike the bars and pads, which take their
                    // handle's index.
                    gizmo.drawOccludedRing(stack, Axis.Z, r, stencilThickness, 15 / 255F, 0, 0);
                }

                if (active == null || active == Gizmo.Handle.ROTATE_X)
                {
                    gizmo.drawOccludedRing(stack, Axis.X, r, stencilThickness, 13 / 255F, 0, 0);
                }

                if (active == null || active == Gizmo.Handle.ROTATE_Y)
                {
                    gizmo.drawOccludedRing(stack, Axis.Y, r, stencilThickness, 14 / 255F, 0, 0);
                }
            }

            if (active == null || active == Gizmo.Handle.VIEW)
            {
                /* Camera-facing ring around the gizmo */
                PickZiel.pflicht();
                gizmo.drawCachedRingBillboard(stack, 0.1F / 1.5F, 0, 0, 1F);
            }
        }

        if (showMove || showScale)
        {
            // Every move/scale box is appended to this one 8 KB triangle buffer and submitted in a
            // single draw at the end.
            ByteBufferBuilder eckenSpeicher = new ByteBufferBuilder(8192);
            BufferBuilder builder = SofortZeichner.beginnen(eckenSpeicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            if (active == null || active == moveX)
            {
                Draw.fillBox(builder, stack, 0, -axisOffset, -axisOffset, axisSize, axisOffset, axisOffset, moveX.index / 255F, 0, 0);
            }

            if (active == null || active == moveY)
            {
                Draw.fillBox(builder, stack, -axisOffset, 0, -axisOffset, axisOffset, axisSize, axisOffset, moveY.index / 255F, 0, 0);
            }

            if (active == null || active == moveZ)
            {
                Draw.fillBox(builder, stack, -axisOffset, -axisOffset, 0, axisOffset, axisOffset, axisSize, moveZ.index / 255F, 0, 0);
            }

            // Drawn with red 0 whatever the active handle is, covering the spot where the three
            // bars overlap around the origin.
            Draw.fillBox(builder, stack, -axisOffset, -axisOffset, -axisOffset, axisOffset, axisOffset, axisOffset, 0F, 0, 0);

            if (showMove && (active == null || active == Gizmo.Handle.SCREEN))
            {
                /* Small center cube for the screen-plane drag */
                float screenHalf = 0.03F * scale * thickness;

                Draw.fillBox(builder, stack, -screenHalf, -screenHalf, -screenHalf, screenHalf, screenHalf, screenHalf, 18 / 255F, 0, 0);
            }

            if (showScale && !showMove && (active == null || active == Gizmo.Handle.SCALE_ALL))
            {
                /* Same center cube as the screen-plane pad, but for
                 * uniform scaling - exactly one of the two is drawn */
                float scaleAllHalf = 0.03F * scale * thickness;

                Draw.fillBox(builder, stack, -scaleAllHalf, -scaleAllHalf, -scaleAllHalf, scaleAllHalf, scaleAllHalf, scaleAllHalf, 19 / 255F, 0, 0);
            }

            /* Plane handles: small flat boxes in the quadrant between two axes */
            float planeStart = axisSize * 0.2F;
            // Pads span 20 % to 40 % of the axis length on both in-plane axes, e.g. 0.1 to 0.2 for
            // axisSize 0.5, and are half as thick as a bar.
            float planeEnd = planeStart + axisSize * 0.2F;
            float planeThickness = axisOffset * 0.5F;

            if (active == null || active == moveXZ)
            {
                Draw.fillBox(builder, stack, planeStart, -planeThickness, planeStart, planeEnd, planeThickness, planeEnd, moveXZ.index / 255F, 0, 0);
            }

            if (active == null || active == moveXY)
            {
                Draw.fillBox(builder, stack, planeStart, planeStart, -planeThickness, planeEnd, planeEnd, planeThickness, moveXY.index / 255F, 0, 0);
            }

            if (active == null || active == moveZY)
            {
                Draw.fillBox(builder, stack, -planeThickness, planeStart, planeStart, planeThickness, planeEnd, planeEnd, moveZY.index / 255F, 0, 0);
            }

            // End cubes are centred on each bar's tip, so they stick out cubeHalf past it, e.g.
            // 0.032 × 2 × 1.5 = 0.096 at scale 2 and thickness 1.5.
            if (showScale)
            {
                /* Scale handles: small cubes at the axis ends */
                float cubeHalf = 0.032F * scale * thickness;

                if (active == null || active == Gizmo.Handle.SCALE_X)
                {
                    Draw.fillBox(builder, stack, axisSize - cubeHalf, -cubeHalf, -cubeHalf, axisSize + cubeHalf, cubeHalf, cubeHalf, 7 / 255F, 0, 0);
                }

                if (active == null || active == Gizmo.Handle.SCALE_Y)
                {
                    Draw.fillBox(builder, stack, -cubeHalf, axisSize - cubeHalf, -cubeHalf, cubeHalf, axisSize + cubeHalf, cubeHalf, 8 / 255F, 0, 0);
                }

                if (active == null || active == Gizmo.Handle.SCALE_Z)
                {
                    Draw.fillBox(builder, stack, -cubeHalf, -cubeHalf, axisSize - cubeHalf, cubeHalf, cubeHalf, axisSize + cubeHalf, 9 / 255F, 0, 0);
                }
            }

            /* Solid pass for the move/scale handles into the picking target */
            SofortZeichner.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, false, true), builder.build(), RenderSystem.getModelViewMatrixCopy(), null, null, PickZiel.pflicht(), null);
            // The storage is closed only after zeichnen has consumed the built mesh, because the
            // built vertex data lives in it.
            eckenSpeicher.close();
        }

    }

    private GizmoAuswahl()
    {}
}
