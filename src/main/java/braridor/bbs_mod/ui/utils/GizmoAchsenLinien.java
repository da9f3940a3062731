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
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.GizmoZug;

import org.joml.Vector3f;

/**
 * Durchgehende Welt-Achsen durch den Gizmo-Anker, gezeichnet als gefuellte
 * TRIANGLES-Quader.
 */
public final class GizmoAchsenLinien
{
    /** Ob alle drei Achsen als Voransicht gezeigt werden. */
    private static boolean voransicht;
    /** Optionaler Zug, dessen Kamera fuer die Ankerposition bevorzugt wird. */
    private static GizmoDrag frisch;

    /* Balkendicke im Blender-Modus (mit Abstand skaliert) und im alten Modus */
    private static final float DICKE_BLENDER = 0.011F;
    private static final float DICKE_ALT = 0.005F;

    private GizmoAchsenLinien()
    {}

    public static void setFrisch(GizmoDrag zug)
    {
        frisch = zug;
    }

    public static void setVoransicht(boolean an)
    {
        voransicht = an;
    }

    /** Voransicht ist nur aktiv, wenn sie eingeschaltet und Blender-Feedback aktiviert ist. */
    public static boolean istVoransicht()
    {
        return voransicht && BBSSettings.transformBlenderFeedback.get();
    }

    /**
     * Zeichnet die Achsenlinien.
     *
     * @param stack         Pose-Stapel
     * @param debugIndex    gesperrte Achse(n) 1 bis 6, sonst keine
     * @param abstandsSkala Skalierung der Linienbreite nach Kameraabstand
     * @param griff         aktueller Zug oder null
     */
    public static void zeichnen(PoseStack stack, int debugIndex, float abstandsSkala, GizmoDrag griff)
    {
        boolean alleDrei = istVoransicht();
        // debugIndex 1, 2, 3 lock x, y, z alone. 4 locks x and z, 5 locks x and y, 6 locks y and
        // z. Any other value locks nothing.
        boolean gesperrt = debugIndex >= 1 && debugIndex <= 6;

        if (!alleDrei && !gesperrt)
        {
            return;
        }

        // Half-length of each bar. 10000 makes the axes reach well past anything on screen.
        float size = 10000.0F;
        // The Blender thickness grows with distance, but the scale is clamped at 0.2. For example,
        // scale 0.05 gives 0.011 * 0.2 = 0.0022 and scale 2 gives 0.022.
        float t = BBSSettings.transformBlenderFeedback.get() ? DICKE_BLENDER * Math.max(abstandsSkala, 0.2F) : DICKE_ALT;

        stack.pushPose();

        /* Anker relativ zur Kamera in Ansichtskoordinaten setzen */
        if (griff != null && BBSSettings.transformBlenderFeedback.get())
        {
            // A fresh drag, if set, provides the camera origin and view rotation; the gizmo origin
            // always comes from griff.
            GizmoDrag quelle = frisch != null ? frisch : griff;
            Vector3f rel = new Vector3f(
                (float) (griff.gizmoOrigin.x - quelle.cameraOrigin.x),
                (float) (griff.gizmoOrigin.y - quelle.cameraOrigin.y),
                (float) (griff.gizmoOrigin.z - quelle.cameraOrigin.z)
            );
            // Rotating the camera-relative offset into view space turns it into the translation
            // the axes need. It replaces the stack's current translation.
            quelle.view.transformDirection(rel);

            // The format string is only built while Messpunkt is on.
            if (Messpunkt.istAn())
            {
                Vector3f st = stack.last().pose().getTranslation(new Vector3f());
                Messpunkt.zaehle("achsenlinien.anker", String.format("stack=%.3f,%.3f,%.3f gesetzt=%.3f,%.3f,%.3f frisch=%s", st.x, st.y, st.z, rel.x, rel.y, rel.z, frisch != null));
            }

            stack.last().pose().setTranslation(rel.x, rel.y, rel.z);
        }

        // try-with-resources frees the buffer memory even if building or drawing throws.
        try (ByteBufferBuilder speicher = new ByteBufferBuilder(4096))
        {
            BufferBuilder builder = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            if (alleDrei || debugIndex == 1 || debugIndex == 4 || debugIndex == 5)
            {
                achse(builder, stack, 0, size, t, 0xFF4059);
            }
            if (alleDrei || debugIndex == 2 || debugIndex == 5 || debugIndex == 6)
            {
                achse(builder, stack, 1, size, t, 0x59D940);
            }
            if (alleDrei || debugIndex == 3 || debugIndex == 4 || debugIndex == 6)
            {
                achse(builder, stack, 2, size, t, 0x4073FF);
            }

            // All selected axes are drawn in a single call from one buffer.
            GizmoZug.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, true), builder.build(), RenderSystem.getModelViewMatrixCopy(), null);
        }

        stack.popPose();
    }

    /** Eine Achse; im Blender-Modus mit zwei halbtransparenten, breiteren Schichten als Schein. */
    private static void achse(BufferBuilder builder, PoseStack stack, int richtung, float size, float t, int rgb)
    {
        if (!BBSSettings.transformBlenderFeedback.get())
        {
            box(builder, stack, richtung, size, t, mitAlpha(rgb, 1.0F));

            return;
        }

        // Layers go from widest and faintest to the opaque core, so the core is drawn last over
        // the glow.
        box(builder, stack, richtung, size, t * 2.2F, mitAlpha(rgb, 0.14F));
        box(builder, stack, richtung, size, t * 1.5F, mitAlpha(rgb, 0.4F));
        box(builder, stack, richtung, size, t, mitAlpha(rgb, 1.0F));
    }

    /** Ein am Ursprung zentrierter Quader entlang der gegebenen Richtung. */
    private static void box(BufferBuilder builder, PoseStack stack, int richtung, float size, float t, int farbe)
    {
        switch (richtung)
        {
            case 0 -> Draw.fillBox(builder, stack, -size, -t, -t, size, t, t, farbe);
            case 1 -> Draw.fillBox(builder, stack, -t, -size, -t, t, size, t, farbe);
            // richtung 2 and any other value give the z axis.
            default -> Draw.fillBox(builder, stack, -t, -t, -size, t, t, size, farbe);
        }
    }

    /** Alpha vor RGB setzen (ARGB). */
    private static int mitAlpha(int rgb, float a)
    {
        // Any alpha already in rgb is masked off. For example, 0x4073FF with a = 0.4 gives alpha
        // (int) 102 = 0x66, so 0x664073FF. With a = 1 the result is negative as a signed int.
        return ((int) (a * 255.0F)) << 24 | (rgb & 0xFFFFFF);
    }
}
