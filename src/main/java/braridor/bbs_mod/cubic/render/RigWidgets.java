package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Die Widgets der Rig-Controls: dicke Linienzuege, deren Breite mit dem Abstand zur Kamera
 * waechst, damit sie auf dem Schirm gleich breit bleiben.
 */
public final class RigWidgets
{
    /** The marker shape drawn as wire lines (the others are filled). */
    private static final int DRAHT = 0;
    /** Half the width of a line of width 1, before the screen scale. */
    private static final float HALB = 0.0015F;

    private RigWidgets()
    {}

    public static boolean isWire(int shape)
    {
        return shape == DRAHT;
    }

    /** How much a widget at that distance from the camera grows to keep its size on screen. */
    public static float screenSkala(float dist)
    {
        return dist;
    }

    /**
     * Appends the polyline {@code line} (flat x, y, z list, in the space of {@code matrix}, whose
     * origin is the camera) as triangles: each segment a band of that width facing the camera.
     */
    public static void kette(BufferBuilder builder, Matrix4f matrix, float[] line, float[] rgb, float opacity, float width)
    {
        Vector3f p1 = new Vector3f();
        Vector3f p2 = new Vector3f();
        Vector3f mitte = new Vector3f();
        Vector3f s = new Vector3f();

        for (int i = 0; i + 5 < line.length; i += 3)
        {
            matrix.transformPosition(line[i], line[i + 1], line[i + 2], p1);
            matrix.transformPosition(line[i + 3], line[i + 4], line[i + 5], p2);

            /* Quer zur Strecke und zur Blickrichtung auf ihre Mitte */
            mitte.set(p1).add(p2).mul(0.5F);
            s.set(p2).sub(p1).cross(mitte);

            if (s.lengthSquared() < 1e-12F)
            {
                continue;
            }

            s.normalize(width * HALB * screenSkala(mitte.length()));

            ecke(builder, p1, s, -1F, rgb, opacity);
            ecke(builder, p2, s, -1F, rgb, opacity);
            ecke(builder, p2, s, 1F, rgb, opacity);
            ecke(builder, p1, s, -1F, rgb, opacity);
            ecke(builder, p2, s, 1F, rgb, opacity);
            ecke(builder, p1, s, 1F, rgb, opacity);
        }
    }

    private static void ecke(BufferBuilder builder, Vector3f p, Vector3f s, float seite, float[] rgb, float opacity)
    {
        builder.addVertex(p.x + s.x * seite, p.y + s.y * seite, p.z + s.z * seite).setColor(rgb[0], rgb[1], rgb[2], opacity);
    }
}
