/*
 * Draws a small three-axis gizmo at a screen point by rotating three axis vectors of length
 * groesse by the current pitch and yaw and drawing each rotated end as a 2D line from the centre.
 * zeichne builds the rotation and the three ends, then calls strich twice per axis: first the wide
 * black outline, then the narrower coloured line on top. Swapping the two loops would hide the
 * colours under the outline.
 */
package braridor.bbs_mod.ui.film;

import com.mojang.math.Axis;

import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Kleines Koordinaten-Kreuz: X rot, Y gruen, Z blau. Richtet sich nach
 * der aktuellen Sicht (Neigung + Gierung).
 */
public final class AchsenKreuz
{
    private static final int[] FARBEN = {0xffff0000, 0xff00ff00, 0xff8080ff};
    private static final int KONTUR = 0xff000000;

    private AchsenKreuz()
    {}

    public static void zeichne(Batcher2D batcher, float x, float y, float neigung, float gierung, float groesse)
    {
        // Pitch is applied about the negative X axis before yaw about Y, and the scale of -1 then
        // flips every end through the origin, so each axis points opposite to the plain rotation.
        Matrix4f dreh = new Matrix4f().rotate(Axis.XN.rotationDegrees(neigung)).rotate(Axis.YP.rotationDegrees(gierung)).scale(-1F, -1F, -1F);
        Vector3f[] enden = {
            dreh.transformPosition(new Vector3f(groesse, 0F, 0F)),
            dreh.transformPosition(new Vector3f(0F, groesse, 0F)),
            dreh.transformPosition(new Vector3f(0F, 0F, groesse))
        };

        /* Schwarzer Unterbau, damit die Farben auf jedem Untergrund lesen */
        for (Vector3f ende : enden)
        {
            strich(batcher, x, y, ende, 1F, KONTUR);
        }

        // Index i pairs each end with FARBEN[i], so both arrays must keep three entries in X, Y, Z
        // order.
        for (int i = 0; i < enden.length; i++)
        {
            strich(batcher, x, y, enden[i], 0.5F, FARBEN[i]);
        }
    }

    /* Ein Strich vom Mittelpunkt in die Richtung von "ende" */
    private static void strich(Batcher2D batcher, float x, float y, Vector3f ende, float halbeBreite, int farbe)
    {
        // Only x and y count; z is dropped, so the gizmo is a flat projection and an axis pointing
        // at the viewer shrinks to a dot.
        float laenge = (float) Math.sqrt(ende.x * ende.x + ende.y * ende.y);

        // Below this length the axis faces almost straight at or away from the viewer, and atan2
        // of near-zero values would give an arbitrary angle.
        if (laenge < 0.01F)
        {
            return;
        }

        Matrix3x2fStack pose = batcher.getContext().pose();

        // Push and pop keep the translate and rotate local to this line, so later drawing keeps
        // its own pose.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.rotate((float) Math.atan2(ende.y, ende.x));
        // The box runs along the rotated local x from 0 to laenge and is 2 * halbeBreite thick: 2
        // for the outline, 1 for the colour.
        batcher.box(0F, -halbeBreite, laenge, halbeBreite, farbe);
        pose.popMatrix();
    }
}
