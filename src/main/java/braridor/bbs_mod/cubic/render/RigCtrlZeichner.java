/*
 * Draws the Cubic rig controls in two ways. weltPass resolves each visible control to a
 * gizmo-anchor or bone matrix, moves it next to the camera and draws its polylines as coloured
 * lines through RigWidgets.kette, optionally a second time into a buffer for hidden parts.
 * stencilPass draws the same polylines, plus a cross for unanchored controls, as thin crossed
 * quads whose colour encodes the stencil object index, then registers the control for picking.
 * quad first offers each quad to the open ControlVertexBatch and only writes vertices itself when
 * the batch declines. The stencil path shares one static set of scratch vectors, so its calls must
 * not overlap.
 */
package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.util.collection.IntObjectMap;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.utils.BildFrameCache;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * <p>Zeichenpfade der Cubic Rig-Controls und die gemeinsame Geometrie.</p>
 */
public class RigCtrlZeichner
{
    /* Halbe Breite der Stencil-Kreuze vor der Bildschirmskalierung */
    private static final float PICK_HALB = 0.011F;
    /**
     * A single static instance; every stencil call overwrites its vectors and matrix.
     */
    private static final StencilScratch STENCIL = new StencilScratch();

    /**
     * Zeichnet die farbigen Linien der Rig-Controls in der Welt, ohne Puffer fuer verdeckte Teile.
     */
    public static void weltPass(BufferBuilder wire, Matrix4f gizmoSicht, Vec3 gizmoKamera, IntObjectMap<IEntity> entities, IEntity entity, Replay editor, Iterable<RigCtrl.Eintrag> controls, String selected, float opacity, float transition)
    {
        // Passes no hidden-part buffer, so opacityVerdeckt is never used and only the visible
        // lines are drawn.
        weltPass(wire, null, gizmoSicht, gizmoKamera, entities, entity, editor, controls, selected, opacity, 0F, transition);
    }

    /**
     * Zeichnet die farbigen Linien der Rig-Controls in der Welt; ist wireVerdeckt gesetzt,
     * dieselben Linien zusaetzlich mit opacityVerdeckt in diesen Puffer.
     */
    public static void weltPass(BufferBuilder wire, BufferBuilder wireVerdeckt, Matrix4f gizmoSicht, Vec3 gizmoKamera, IntObjectMap<IEntity> entities, IEntity entity, Replay editor, Iterable<RigCtrl.Eintrag> controls, String selected, float opacity, float opacityVerdeckt, float transition)
    {
        // Paired with BildFrameCache.frei in the finally block, so it is released even if a
        // control throws.
        BildFrameCache.anlegen();

        // The armature is only used here to decide each control's visibility.
        BOBJArmature armature = RigCtrl.armatureVon(entity);

        try
        {
            for (RigCtrl.Eintrag e : controls)
            {
                if (!RigCtrl.sichtbar(e, armature))
                {
                    continue;
                }

                // An empty anchor uses the gizmo anchor matrix; otherwise the named bone's
                // composite matrix is looked up, both with zero offsets.
                Matrix4f world = e.anker().isEmpty() ? BaseFilmController.getGizmoAnchorCompositeMatrix(entities, entity, editor, 0D, 0D, 0D, transition) : BaseFilmController.getBoneCompositeMatrix(entities, entity, editor, 0D, 0D, 0D, transition, e.anker(), true);

                // Controls whose anchor cannot be resolved are skipped instead of being drawn at
                // the origin.
                if (world == null)
                {
                    continue;
                }

                /* Kamera in double von der Welt-Translation abziehen, damit die Matrix kameranah klein bleibt */
                Matrix4f combined = new Matrix4f(gizmoSicht).mul(new Matrix4f(world).setTranslation((float) (world.m30() - gizmoKamera.x), (float) (world.m31() - gizmoKamera.y), (float) (world.m32() - gizmoKamera.z)));

                // Diagnostic only: while Messpunkt is on, Ctrl_Head reports its world translation
                // and the camera under a key built from Messpunkt.rufer(3), and drawing is
                // unaffected.
                if (e.name().equals("Ctrl_Head") && Messpunkt.istAn())
                {
                    Messpunkt.zaehle("rigctrl.von." + Messpunkt.rufer(3), "welt=" + world.m30() + "/" + world.m31() + "/" + world.m32() + " kamera=" + gizmoKamera);
                }

                // The selected control is drawn in farbeA and all others in farbeN, converted to
                // linear floats, with a new array per control.
                float[] col = rgb(e.pick().equals(selected) ? e.farbeA() : e.farbeN());

                for (float[] linie : e.linien())
                {
                    // Every polyline of the control uses the same matrix, colour, opacity and
                    // width.
                    RigWidgets.kette(wire, combined, linie, col, opacity, e.breite());

                    /* Dieselbe Linie optional in den Puffer fuer verdeckte Teile */
                    if (wireVerdeckt != null)
                    {
                        RigWidgets.kette(wireVerdeckt, combined, linie, col, opacityVerdeckt, e.breite());
                    }
                }
            }
        }
        finally
        {
            BildFrameCache.frei();
        }
    }

    /**
     * <p>Zeichnet die Controls mit ihrer Objekt-ID als Farbe in die Stencil-Map, damit sie sich anklicken lassen.</p>
     */
    public static void stencilPass(BufferBuilder providerBuffer, PoseStack rigid, StencilMap stencilEditor, Form form, BOBJArmature armature, Iterable<RigCtrl.Eintrag> controls)
    {
        // Here the rigid pose is used as is, without the camera subtraction of the world pass.
        Matrix4f bobjView = rigid.last().pose();
        Vector3f p1 = STENCIL.p1;
        Vector3f p2 = STENCIL.p2;
        float[] col = STENCIL.color;

        // begin may return null, in which case try-with-resources skips close and every quad falls
        // back to writing vertices directly.
        try (ControlVertexBatch batch = ControlVertexBatch.begin(providerBuffer))
        {
            for (RigCtrl.Eintrag e : controls)
            {
                if (!RigCtrl.sichtbar(e, armature))
                {
                    continue;
                }

                Matrix4f mat = bobjView;

                if (!e.anker().isEmpty())
                {
                    // A control whose anchor bone is missing is skipped without being registered
                    // for picking.
                    BOBJBone bone = armature.bones.get(e.anker());

                    if (bone == null)
                    {
                        continue;
                    }

                    // The scratch matrix is overwritten for each anchored control, so mat is only
                    // valid until the next iteration.
                    mat = STENCIL.matrix.set(bobjView).mul(bone.mat);
                }

                // The colour encodes objectIndex as read before addPicking at the end of this
                // iteration: the low byte goes to red, the next byte to green and the third byte
                // to blue. For example, id 0x010203 gives red 3/255, green 2/255 and blue 1/255;
                // bits above 24 are lost.
                int id = stencilEditor.objectIndex;

                col[0] = (id & 0xFF) / 255F;
                col[1] = (id >> 8 & 0xFF) / 255F;
                col[2] = (id >> 16 & 0xFF) / 255F;

                if (e.anker().isEmpty())
                {
                    // Unanchored controls also get a cross of two segments, each 1.1 long, along x
                    // and z at height 0.1 in matrix space.
                    p1.set(-0.55F, 0.1F, 0F);
                    p2.set(0.55F, 0.1F, 0F);
                    mat.transformPosition(p1);
                    mat.transformPosition(p2);
                    kreuzQuad(providerBuffer, p1, p2, col);

                    p1.set(0F, 0.1F, -0.55F);
                    p2.set(0F, 0.1F, 0.55F);
                    mat.transformPosition(p1);
                    mat.transformPosition(p2);
                    kreuzQuad(providerBuffer, p1, p2, col);
                }

                for (float[] linie : e.linien())
                {
                    // Each line is a flat array of x,y,z triples, and each pair of consecutive
                    // points forms a segment. For example, length 9 gives i = 0 and 3, two
                    // segments; fewer than six values give none, and a trailing partial triple is
                    // ignored.
                    for (int i = 0; i + 5 < linie.length; i += 3)
                    {
                        mat.transformPosition(linie[i], linie[i + 1], linie[i + 2], p1);
                        mat.transformPosition(linie[i + 3], linie[i + 4], linie[i + 5], p2);
                        kreuzQuad(providerBuffer, p1, p2, col);
                    }
                }

                // Registered even when the control produced no quads, such as an anchored control
                // with no lines.
                stencilEditor.addPicking(form, e.pick());
            }
        }
    }

    /**
     * <p>Zwei gekreuzte Quads entlang der Strecke p1-p2, Breite nach Abstand zur Kamera skaliert.</p>
     */
    private static void kreuzQuad(BufferBuilder builder, Vector3f p1, Vector3f p2, float[] col)
    {
        Vector3f d = STENCIL.direction.set(p2).sub(p1);

        // Zero-length segments have no direction for the side vectors and are skipped.
        if (d.lengthSquared() < 1e-10F)
        {
            return;
        }

        // The half width grows with the midpoint's distance from the coordinate origin via
        // RigWidgets.screenSkala.
        float halb = PICK_HALB * RigWidgets.screenSkala(STENCIL.middle.set(p1).add(p2).mul(0.5F).length());
        // A mostly vertical segment would cross almost to zero with the up axis, so it uses x
        // instead; for example, d = (0, 1, 0) fails the 0.9 test and gets helper (1, 0, 0).
        boolean horizontal = Math.abs(d.y) < 0.9F * d.length();
        Vector3f hilf = STENCIL.helper.set(horizontal ? 0F : 1F, horizontal ? 1F : 0F, 0F);
        // s1 is perpendicular to the segment and s2 is perpendicular to both, giving two quads at
        // right angles so the strip keeps width from any view.
        Vector3f s1 = STENCIL.side1.set(d).cross(hilf).normalize().mul(halb);
        Vector3f s2 = STENCIL.side2.set(d).cross(s1).normalize().mul(halb);

        quad(builder, p1, p2, s1, col);
        quad(builder, p1, p2, s2, col);
    }

    private static void quad(BufferBuilder builder, Vector3f p1, Vector3f p2, Vector3f s, float[] col)
    {
        // Packs the float colour as opaque 0xFFRRGGBB, truncating each channel;
        // ControlVertexBatch.quad converts it to ABGR itself.
        int color = 0xFF000000 | ((int) (col[0] * 255F) & 0xFF) << 16 | ((int) (col[1] * 255F) & 0xFF) << 8 | (int) (col[2] * 255F) & 0xFF;

        // Returns true only if the current batch belongs to this builder; otherwise the same quad
        // is written below.
        if (ControlVertexBatch.quad(builder, p1.x - s.x, p1.y - s.y, p1.z - s.z, p2.x - s.x, p2.y - s.y, p2.z - s.z, p2.x + s.x, p2.y + s.y, p2.z + s.z, p1.x + s.x, p1.y + s.y, p1.z + s.z, color, color))
        {
            return;
        }

        // Same triangles as the batch path: p1-s, p2-s, p2+s and p1-s, p2+s, p1+s, each with full
        // alpha.
        builder.addVertex(p1.x - s.x, p1.y - s.y, p1.z - s.z).setColor(col[0], col[1], col[2], 1F);
        builder.addVertex(p2.x - s.x, p2.y - s.y, p2.z - s.z).setColor(col[0], col[1], col[2], 1F);
        builder.addVertex(p2.x + s.x, p2.y + s.y, p2.z + s.z).setColor(col[0], col[1], col[2], 1F);
        builder.addVertex(p1.x - s.x, p1.y - s.y, p1.z - s.z).setColor(col[0], col[1], col[2], 1F);
        builder.addVertex(p2.x + s.x, p2.y + s.y, p2.z + s.z).setColor(col[0], col[1], col[2], 1F);
        builder.addVertex(p1.x + s.x, p1.y + s.y, p1.z + s.z).setColor(col[0], col[1], col[2], 1F);
    }

    /**
     * <p>Wandelt eine sRGB-Farbe 0xRRGGBB in lineares RGB als float[3].</p>
     */
    private static float[] rgb(int farbe)
    {
        // Reads 0xRRGGBB; any bits above the low 24 are ignored.
        return new float[] { linear((farbe >> 16 & 0xFF) / 255F), linear((farbe >> 8 & 0xFF) / 255F), linear((farbe & 0xFF) / 255F) };
    }

    /* Umkehrung der sRGB-Transferfunktion */
    private static float linear(float c)
    {
        // Below 0.04045 the curve is linear; otherwise for example c = 0.5 gives (0.555 /
        // 1.055)^2.4, about 0.214.
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4D);
    }

    /**
     * <p>Wiederverwendete Hilfsobjekte des Stencil-Pfads, damit pro Strecke nichts angelegt wird.</p>
     */
    private static final class StencilScratch
    {
        private final Matrix4f matrix = new Matrix4f();
        private final Vector3f p1 = new Vector3f();
        private final Vector3f p2 = new Vector3f();
        private final Vector3f direction = new Vector3f();
        private final Vector3f middle = new Vector3f();
        private final Vector3f helper = new Vector3f();
        private final Vector3f side1 = new Vector3f();
        private final Vector3f side2 = new Vector3f();
        private final float[] color = new float[3];
    }
}
