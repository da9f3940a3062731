package braridor.bbs_mod.cubic.ik.blender;

/**
 * Baut Segmente aus den Kanal-Sperren eines Bones und setzt Grenzen und Steifigkeiten je
 * Freiheitsgrad (0-2 Drehung X/Y/Z, 3-5 Verschiebung X/Y/Z).
 */
public final class IKUmrechnung
{
    private IKUmrechnung()
    {}

    /**
     * Segment mit den nicht gesperrten Drehachsen. Mit {@code dehnung} haengt ein
     * Verschiebungs-Segment entlang Y als {@link IKQSegment#composite()} daran, das die Laenge
     * traegt.
     */
    public static IKQSegment segment(boolean sperreX, boolean sperreY, boolean sperreZ, boolean dehnung)
    {
        IKQSegment seg = !sperreX && !sperreY && !sperreZ
            ? new IKQSphericalSegment()
            : new IKQSegment(!sperreX, !sperreY, !sperreZ, false);

        if (dehnung)
        {
            IKQSegment schub = new IKQSegment(false, false, false, true);

            schub.setzeElter(seg);
            seg.verbund = schub;
        }

        return seg;
    }

    public static void grenze(IKQSegment seg, int achse, double min, double max)
    {
        IKQSegment ziel = segmentFuer(seg, achse);

        if (min <= max)
        {
            ziel.begrenzt[achse] = true;
            ziel.min[achse] = min;
            ziel.max[achse] = max;
        }
    }

    /** Steifigkeit 0 = frei bis 1 = steif; wird zum Gewicht 1 - steifigkeit (mindestens 0.001). */
    public static void steifigkeit(IKQSegment seg, int achse, double steifigkeit)
    {
        segmentFuer(seg, achse).gewicht[achse] = 1D - Math.max(0D, Math.min(0.999, steifigkeit));
    }

    private static IKQSegment segmentFuer(IKQSegment seg, int achse)
    {
        return achse >= 3 && seg.composite() != null ? seg.composite() : seg;
    }
}
