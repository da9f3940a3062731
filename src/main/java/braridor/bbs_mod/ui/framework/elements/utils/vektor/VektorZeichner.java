/*
 * Public entry points that draw vector shapes through the batcher. Each method copies the
 * batcher's current pose and derives the fringe width from the GUI scale. It then passes
 * batcher.netz a triangle pipeline, a callback that writes vertices through VektorFlaeche or
 * VektorLinie, and a pose-transformed screen rectangle around the shape.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vektor;

import com.mojang.blaze3d.PrimitiveTopology;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

/**
 * Vektorgraphik: Einsprünge zum Zeichnen anti-aliaster Vektorformen über
 * den Batcher. Alle Formen erhalten transparente Saumstreifen von
 * 1/GUI-Maßstab Breite für glatte Kanten.
 */
public final class VektorZeichner
{
    private VektorZeichner()
    {}

    /** Globaler Schalter für die Vektor-Zeichenpfade. */
    public static boolean an()
    {
        // A missing setting counts as off.
        return BBSSettings.vectorUi != null && BBSSettings.vectorUi.get();
    }

    private static float saum()
    {
        // The fringe is one physical pixel expressed in GUI units: 0.5 at scale 2, about 0.333 at
        // scale 3.
        return 1F / Minecraft.getInstance().getWindow().getGuiScale();
    }

    private static ScreenRectangle posiert(Matrix3x2f pose, int x, int y, int w, int h)
    {
        // The result is the axis-aligned bounds of the rectangle after the pose is applied.
        return new ScreenRectangle(x, y, w, h).transformMaxBounds(pose);
    }

    /**
     * Abgerundetes Rechteck.
     */
    public static void rundeck(Batcher2D batcher, float x, float y, float w, float h,
        float radius, int color)
    {
        // Copying means the callback uses the pose as it was at this call, not the matrix object
        // the context keeps.
        Matrix3x2f pose = new Matrix3x2f(batcher.getContext().pose());
        float saum = VektorZeichner.saum();

        // The margins cover both the float-to-int truncation and the fringe, which is under one
        // unit wide. For x = 10.5 and w = 20 the rectangle spans 9 to 32, while the shape plus its
        // fringe reaches 31.5.
        batcher.netz(
            FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, false),
            (ecken) -> VektorFlaeche.rundeck(ecken, pose, x, y, w, h, radius, color, saum),
            VektorZeichner.posiert(pose, (int) x - 1, (int) y - 1, (int) w + 3, (int) h + 3));
    }

    /**
     * Konvexes Polygon (Position je Ecke); weniger als drei Ecken oder
     * ungleich lange Koordinatenfelder zeichnen nichts.
     */
    public static void polygon(Batcher2D batcher, float[] px, float[] py, int color)
    {
        // VektorFlaeche.polygon reads py with px's indices, so unequal lengths are rejected here.
        if (px.length < 3 || px.length != py.length)
        {
            return;
        }

        Matrix3x2f pose = new Matrix3x2f(batcher.getContext().pose());
        float saum = VektorZeichner.saum();
        float minX = px[0], minY = py[0], maxX = px[0], maxY = py[0];

        for (int a = 1; a < px.length; a++)
        {
            minX = Math.min(minX, px[a]);
            minY = Math.min(minY, py[a]);
            maxX = Math.max(maxX, px[a]);
            maxY = Math.max(maxY, py[a]);
        }

        float x0 = minX;
        float y0 = minY;
        float b = maxX - minX;
        float h = maxY - minY;

        batcher.netz(
            FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, false),
            (ecken) -> VektorFlaeche.polygon(ecken, pose, px, py, color, saum),
            VektorZeichner.posiert(pose, (int) x0 - 2, (int) y0 - 2, (int) b + 5, (int) h + 5));
    }

    /**
     * Schein um ein Rechteck – deckender Kern plus Farbverlauf bis
     * {@code ausdehnung} Pixel nach außen.
     */
    public static void schein(Batcher2D batcher, float x, float y, float w, float h,
        float ausdehnung, int innen, int aussen)
    {
        Matrix3x2f pose = new Matrix3x2f(batcher.getContext().pose());
        float saum = VektorZeichner.saum();
        // The corner radius follows the glow size but is capped at 6: an ausdehnung of 2 gives 4,
        // and 10 gives 6.
        float radius = Math.min(6F, ausdehnung + 2F);
        // The rings reach ausdehnung beyond the outline, and 2 more cover the fringe and
        // truncation. An ausdehnung of 3.7 gives rand 5 and a rectangle from x−5 of width w+11.
        int rand = (int) ausdehnung + 2;

        batcher.netz(
            FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, false),
            (ecken) -> VektorFlaeche.schein(ecken, pose, x, y, w, h, radius,
                ausdehnung, innen, aussen, saum),
            VektorZeichner.posiert(pose,
                (int) x - rand, (int) y - rand, (int) w + rand * 2 + 1, (int) h + rand * 2 + 1));
    }

    /**
     * Linienzug als Miter-Band, beschnitten auf {@code bereich}.
     */
    public static void linie(Batcher2D batcher, float[] punkte, float breite,
        int color, ScreenRectangle bereich)
    {
        Matrix3x2f pose = new Matrix3x2f(batcher.getContext().pose());
        float saum = VektorZeichner.saum();

        // Unlike the other methods, the rectangle comes from the caller's bereich rather than from
        // the geometry.
        batcher.netz(
            FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, false),
            (ecken) -> VektorLinie.zug(ecken, pose, punkte, breite, color, saum),
            bereich.transformMaxBounds(pose));
    }
}
