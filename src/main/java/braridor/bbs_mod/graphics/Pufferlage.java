package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.forms.entities.IEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Messpunkte zur Lage eines Stapels und der Sicht, mit der gezeichnet wird --
 * nur aktiv, wenn die Systemeigenschaft {@code bbs.mess} gesetzt ist.
 */
public final class Pufferlage
{
    /**
     * Vergleicht die Gier der eigenen Kamera mit der von Vanilla.
     */
    public static void sichtvergleich(org.joml.Matrix4fc vanillaSicht)
    {
        // The property is read on every call, so measuring can be switched on or off while
        // running.
        if (System.getProperty("bbs.mess") == null)
        {
            return;
        }

        try
        {
            // A unit +z vector is rotated by each matrix's upper 3x3. atan2(-x, z) turns it into a
            // yaw: (0,0,1) gives 0 degrees and (-1,0,0) gives 90 degrees.
            org.joml.Vector3f b = new org.joml.Vector3f(0, 0, 1);
            org.joml.Vector3f v = new org.joml.Vector3f(0, 0, 1);

            new org.joml.Matrix3f(braridor.bbs_mod.client.BBSRendering.camera).transform(b);
            new org.joml.Matrix3f(new org.joml.Matrix4f(vanillaSicht)).transform(v);

            Messpunkt.zaehle("sicht.stencil", String.format(java.util.Locale.ROOT,
                "bbs=%.3f | vanilla=%.3f",
                Math.toDegrees(Math.atan2(-b.x, b.z)),
                Math.toDegrees(Math.atan2(-v.x, v.z))));
        }
        catch (Throwable t)
        {
            Messpunkt.stoerung("sicht.stencil", String.valueOf(t));
        }
    }

    private Pufferlage()
    {}

    /**
     * Meldet Verschiebung und Gier der Stapelmatrix, die Lage der Figur und
     * der Kamera.
     */
    public static void melden(PoseStack stapel, IEntity figur, boolean spielt)
    {
        if (System.getProperty("bbs.mess") == null)
        {
            return;
        }

        try
        {
            // Copied so that rotating the direction leaves the stack's own matrix untouched.
            Matrix4f m = new Matrix4f(stapel.last().pose());
            Vector3f richtung = new Vector3f(0, 0, 1);

            new Matrix3f(m).transform(richtung);

            // Die Kamera dazu, damit man sie gegen die Matrix legen kann.
            Vec3 kamera = Minecraft.getInstance().gameRenderer.mainCamera().position();

            // m30, m31 and m32 are the matrix's translation column, logged next to the camera
            // position for comparison.
            Messpunkt.zaehle("fuellen.lage", String.format(java.util.Locale.ROOT,
                "matrix-transl=%.4f %.4f %.4f | matrix-gier=%.3f | figur=%s | kamera=%.3f %.3f %.3f | spielt=%s | bild=%d",
                m.m30(), m.m31(), m.m32(),
                Math.toDegrees(Math.atan2(-richtung.x, richtung.z)),
                figur == null ? "null" : String.format(java.util.Locale.ROOT,
                    "%.3f %.3f %.3f", figur.getX(), figur.getY(), figur.getZ()),
                kamera.x, kamera.y, kamera.z, spielt,
                Minecraft.getInstance().getFrameTimeNs()));
        }
        catch (Throwable t)
        {
            Messpunkt.stoerung("fuellen.lage", String.valueOf(t));
        }
    }
}
