package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;

import org.joml.Matrix3f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Waehlt die Achse, die der aktuellen Mausbewegung am naechsten liegt. Die Achsen
 * werden auf den Schirm projiziert; gelingt das nicht, entscheidet eine
 * kamerarelative Naeherung.
 */
public final class AchsenNaehe
{
    /** Unter so viel Zug (in Pixeln) wird keine Achse gewaehlt. */
    public static final float MINDESTZUG = 6F;

    /** Anteil des Kameraabstands als Weltschritt fuer die Projektion. */
    private static final float ANTEIL_KAMERAABSTAND = 0.1F;

    /** Kleinster Weltschritt fuer die Projektion. */
    private static final float MINDESTSCHRITT = 0.001F;

    /** Achsen, kuerzer als dieser Anteil der laengsten, gelten als punktfoermig. */
    private static final float RELATIVE_NULLLAENGE = 0.001F;

    private AchsenNaehe()
    {}

    /**
     * Naechste Achse zur Mausverschiebung ({@code dx}, {@code dy}), oder {@code null},
     * wenn kein Zug, kein Raum oder zu wenig Bewegung vorliegt.
     */
    public static Axis naechsteAchse(GizmoDrag zug, TransformSpace raum, float dx, float dy)
    {
        // The squared length is compared against the squared threshold, so no root is taken. For
        // example dx=4, dy=4 gives 32 < 36, so no axis is picked.
        if (zug == null || raum == null || dx * dx + dy * dy < MINDESTZUG * MINDESTZUG)
        {
            return null;
        }

        Matrix3f basis = zug.frameBasis(raum);
        Vector2f[] richtungen = projizierteRichtungen(zug, basis);

        if (richtungen == null)
        {
            richtungen = kamerarelativeRichtungen(zug, basis);
        }

        return kleinsterRest(richtungen, dx, dy);
    }

    /**
     * Bildschirmrichtungen ueber die echte Projektion. Laesst sich der positive
     * Schritt nicht projizieren, wird der negative versucht.
     */
    private static Vector2f[] projizierteRichtungen(GizmoDrag zug, Matrix3f basis)
    {
        Vector2f mitte = new Vector2f();

        if (!zug.projectToScreen(zug.gizmoOrigin, mitte))
        {
            return null;
        }

        // The step is a tenth of the camera distance but at least 0.001. At distance 5 the step is
        // 0.5.
        float schritt = (float) Math.max(zug.cameraOrigin.distance(zug.gizmoOrigin) * ANTEIL_KAMERAABSTAND, MINDESTSCHRITT);

        Vector2f[] richtungen = new Vector2f[3];
        Vector3f achse = new Vector3f();
        Vector2f punkt = new Vector2f();

        for (int i = 0; i < 3; i++)
        {
            basis.getColumn(i, achse);

            double ax = zug.gizmoOrigin.x + achse.x * schritt;
            double ay = zug.gizmoOrigin.y + achse.y * schritt;
            double az = zug.gizmoOrigin.z + achse.z * schritt;

            if (zug.projectToScreen(ax, ay, az, punkt))
            {
                richtungen[i] = new Vector2f(punkt.x - mitte.x, punkt.y - mitte.y);

                continue;
            }

            // The negative step is used with the vector flipped below, so it still points along
            // the positive axis.
            ax = zug.gizmoOrigin.x - achse.x * schritt;
            ay = zug.gizmoOrigin.y - achse.y * schritt;
            az = zug.gizmoOrigin.z - achse.z * schritt;

            if (!zug.projectToScreen(ax, ay, az, punkt))
            {
                // If one axis fails both ways, all three are discarded and the camera-relative
                // fallback is used for all of them.
                return null;
            }

            richtungen[i] = new Vector2f(mitte.x - punkt.x, mitte.y - punkt.y);
        }

        return richtungen;
    }

    /** Naeherung ueber Ansichts- und Projektionsmatrix, wenn die Projektion scheitert. */
    private static Vector2f[] kamerarelativeRichtungen(GizmoDrag zug, Matrix3f basis)
    {
        Matrix3f ansicht = zug.view.get3x3(new Matrix3f());
        // Half the viewport times the projection diagonal turns view-space units into pixels. For
        // example m00=1 with an 800 px width gives 400 px per unit.
        float skalaX = zug.projection.m00() * (zug.viewportW / 2F);
        float skalaY = zug.projection.m11() * (zug.viewportH / 2F);
        Vector2f[] richtungen = new Vector2f[3];
        Vector3f achse = new Vector3f();

        for (int i = 0; i < 3; i++)
        {
            basis.getColumn(i, achse);
            ansicht.transform(achse);

            /* Bildschirm-Y zeigt nach unten. */
            richtungen[i] = new Vector2f(achse.x * skalaX, -achse.y * skalaY);
        }

        return richtungen;
    }

    private static Axis kleinsterRest(Vector2f[] richtungen, float dx, float dy)
    {
        float laengste = 0F;

        for (Vector2f richtung : richtungen)
        {
            laengste = Math.max(laengste, richtung.length());
        }

        if (laengste <= 0F)
        {
            return null;
        }

        Axis gewaehlt = null;
        float bester = Float.MAX_VALUE;

        for (int i = 0; i < 3; i++)
        {
            Vector2f richtung = richtungen[i];

            // An axis under 0.1% of the longest points almost at the camera and is skipped.
            if (richtung.length() < laengste * RELATIVE_NULLLAENGE)
            {
                continue;
            }

            // Normalizes in place, changing the vectors in the passed array.
            richtung.normalize();

            float entlang = dx * richtung.x + dy * richtung.y;
            float querX = dx - richtung.x * entlang;
            float querY = dy - richtung.y * entlang;
            // This is the distance of the mouse motion from the axis line, so the sign does not
            // matter. dx=10, dy=0 gives 0 for direction (1,0) and 10 for (0,1).
            float quer = (float) Math.sqrt(querX * querX + querY * querY);

            // The strict comparison means the earlier axis wins a tie.
            if (quer < bester)
            {
                bester = quer;
                // Column i is mapped through the declaration order of Axis, so the basis columns
                // must follow that order.
                gewaehlt = Axis.values()[i];
            }
        }

        return gewaehlt;
    }
}
