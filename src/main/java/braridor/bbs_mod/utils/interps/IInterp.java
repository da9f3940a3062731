package braridor.bbs_mod.utils.interps;

/**
 * Verlauf zwischen zwei Keyframe-Werten; {@code preA} und {@code postB} sind die Nachbarn davor und
 * danach (fuer weiche Verlaeufe).
 */
public interface IInterp
{
    String getKey();

    double interpolate(double preA, double a, double b, double postB, double x);

    default double interpolate(double a, double b, double x)
    {
        return this.interpolate(a, a, b, b, x);
    }
}
