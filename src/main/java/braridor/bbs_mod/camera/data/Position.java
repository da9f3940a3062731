package braridor.bbs_mod.camera.data;

/**
 * Kameraposition: Punkt und Winkel (mit Sichtfeld).
 */
public class Position
{
    public final Point point = new Point(0, 0, 0);
    public final Angle angle = new Angle(0, 0);
}
