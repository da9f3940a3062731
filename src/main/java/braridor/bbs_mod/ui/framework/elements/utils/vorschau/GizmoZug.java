package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.graphics.Draw;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.Axis;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Hilfen zum Zeichnen des Gizmos als Bild-im-Bild.
 */
public final class GizmoZug
{
    /**
     * Reiht ein Gizmo als Bild-im-Bild-Zustand in den Batcher ein. {@code flaeche} ist das
     * Bildschirm-Rechteck, in dem das Gizmo liegt.
     */
    public static void einreihen(UIContext kontext, Matrix4f projektion, Matrix4f ansicht, Area flaeche, float viewportSkalierung)
    {
        // The same rectangle serves as both scissor area and bounds.
        ScreenRectangle rechteck = new ScreenRectangle(flaeche.x, flaeche.y, flaeche.w, flaeche.h);

        // The matrices are copied so later changes by the caller do not alter the queued state.
        kontext.batcher.bildImBild(new GizmoZustand(
            new Matrix4f(projektion), new Matrix4f(ansicht), viewportSkalierung,
            flaeche.x, flaeche.y, flaeche.ex(), flaeche.ey(), rechteck, rechteck
        ));
    }

    /**
     * Zeichnet ein Gizmo-Netz in die aktuelle Ziel-Textur, falls eine gesetzt ist.
     */
    public static void zeichnen(RenderPipeline pipeline, MeshData netz, Matrix4f modellAnsicht, Vector4f modulator)
    {
        // With a target set, the mesh goes into its colour and depth views. Otherwise it is drawn
        // directly.
        GpuTextureView farbZiel = Zeichenziel.farbe();

        if (farbZiel == null)
        {
            /* Ohne Ziel-Textur direkt zeichnen. */
            SofortZeichner.zeichnen(pipeline, netz, modellAnsicht, modulator, null);
        }
        else
        {
            SofortZeichner.zeichnen(pipeline, netz, modellAnsicht, modulator, null, farbZiel, Zeichenziel.tiefe());
        }
    }

    /**
     * Zeichnet einen flachen, zur Kamera ausgerichteten Ring um den aktuellen Punkt von {@code stapel}.
     */
    public static void blickring(PoseStack stapel, float r, float g, float b, float a, float skalierung)
    {
        stapel.pushPose();

        /* Richtung vom Ring zur Kamera in lokalen Koordinaten. */
        Matrix4f matrix = stapel.last().pose();
        // In view space the camera sits at the origin, so the negated translation points from the
        // ring to the camera.
        Vector3f zurKamera = matrix.getTranslation(new Vector3f()).negate();

        Matrix3f basis = matrix.get3x3(new Matrix3f());

        // A near-singular basis, for example at zero scale, cannot be inverted. The direction then
        // stays in view space.
        if (Math.abs(basis.determinant()) > 1e-8f)
        {
            basis.invert().transform(zurKamera);
        }

        // If the ring sits exactly at the camera there is no direction, and the ring keeps its
        // current orientation.
        if (zurKamera.lengthSquared() > 1e-8f)
        {
            zurKamera.normalize();
            /* Der Ring liegt in der XZ-Ebene; seine Achse (Y) wird auf die Kamerarichtung gedreht. */
            stapel.mulPose(new Quaternionf().rotationTo(0, 1, 0, zurKamera.x, zurKamera.y, zurKamera.z));
        }

        stapel.scale(skalierung, skalierung, skalierung);

        // Example: axesScale 2 and axesThickness 1 give radius 0.44 and thickness 0.04.
        float groesse = BBSSettings.axesScale.get();
        float radius = 0.22F * groesse;
        float dicke = 0.02F * groesse * BBSSettings.axesThickness.get();

        // The 64 KiB buffer is freed when the block ends.
        try (ByteBufferBuilder speicher = new ByteBufferBuilder(65536))
        {
            BufferBuilder bauer = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            /* Kreis in der XZ-Ebene (Achse = Y). */
            Draw.arc3D(bauer, stapel, Axis.Y, radius, dicke, r, g, b, 0F, 360F);

            // Alpha is not passed to arc3D. It is applied only through the modulator.
            zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, false), bauer.build(), RenderSystem.getModelViewMatrixCopy(), new Vector4f(1F, 1F, 1F, a));
        }

        stapel.popPose();
    }

    private GizmoZug()
    {}
}
