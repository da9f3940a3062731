package braridor.bbs_mod.ui.framework.elements.input.drag;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.GizmoDrag;

import org.joml.Vector2f;

/**
 * Zeichnet während eines Transformationszugs eine gestrichelte Linie von der Maus zurück zum
 * Ursprung des Gizmos und markiert den Ursprung mit einem Punkt.
 */
public final class TransformStraehne
{
    private static final float SEGMENT = 4f;
    private static final float LUECKE = 4f;

    /* Im feinen Modus werden Striche und Lücken enger. */
    private static final float SEGMENT_FEIN = 1f;
    private static final float LUECKE_FEIN = 1f;

    private static final int FARBE = 0xe8ffffff;
    private static final int SCHATTEN = 0x80000000;

    /* Der Punkt am Ursprung: orangener Kern mit dunklem Rand. */
    private static final int PUNKT_ORANGE = 0xffffa028;
    private static final int PUNKT_RAND = 0xb0000000;

    private TransformStraehne()
    {}

    public static void zeichnen(UIContext context, GizmoDrag zug, boolean fein)
    {
        /* Ohne Einstellung oder ohne Zug wird nichts gezeichnet. */
        if (!BBSSettings.transformBlenderFeedback.get() || zug == null)
        {
            return;
        }

        /* Der Ursprung des Gizmos auf dem Bildschirm. */
        Vector2f ursprung = new Vector2f();

        if (!zug.projectToScreen(zug.gizmoOrigin, ursprung))
        {
            return;
        }

        // The text is only formatted when istAn() is true.
        if (Messpunkt.istAn())
        {
            Messpunkt.zaehle("straehne",
                String.format("fein=%s ur=%.1f,%.1f maus=%d,%d", fein, ursprung.x, ursprung.y, context.mouseX, context.mouseY)
            );
        }

        float dx = context.mouseX - ursprung.x;
        float dy = context.mouseY - ursprung.y;
        float laenge = (float) Math.sqrt(dx * dx + dy * dy);

        // Within one pixel of the origin the direction cannot be normalised reliably, so nothing
        // is drawn.
        if (laenge < 1f)
        {
            return;
        }

        /* Gezeichnet wird von der Maus zurück zum Ursprung. */
        float rx = dx / laenge;
        float ry = dy / laenge;

        float segment = fein ? SEGMENT_FEIN : SEGMENT;
        float luecke = fein ? LUECKE_FEIN : LUECKE;
        // Pixels along a dash are at most one pixel apart, which leaves no holes. In fine mode
        // each dash is a single pixel.
        float schritt = Math.min(1f, segment);

        // The period is segment plus gap, 8 px by default. Dashes start at the cursor, so the one
        // at the origin may be cut short.
        for (float t = 0f; t < laenge; t += segment + luecke)
        {
            float ende = Math.min(t + segment, laenge);

            for (float s = t; s < ende; s += schritt)
            {
                float x = context.mouseX - rx * s;
                float y = context.mouseY - ry * s;

                /* Außerhalb des feinen Modus bekommt jeder Pixel einen Schatten, einen Pixel nach
                 * rechts unten versetzt. */
                if (!fein)
                {
                    // The shadow is drawn first so the pixel drawn next covers it where they
                    // overlap.
                    context.batcher.box(x + 0.5f, y + 0.5f, x + 1.5f, y + 1.5f, SCHATTEN);
                }

                context.batcher.box(x - 0.5f, y - 0.5f, x + 0.5f, y + 0.5f, FARBE);
            }
        }

        /* Der Punkt am Ursprung: erst der Rand, dann der Kern darüber. */
        context.batcher.box(ursprung.x - 2.5f, ursprung.y - 2.5f, ursprung.x + 2.5f, ursprung.y + 2.5f, PUNKT_RAND);
        context.batcher.box(ursprung.x - 1.5f, ursprung.y - 1.5f, ursprung.x + 1.5f, ursprung.y + 1.5f, PUNKT_ORANGE);
    }
}
