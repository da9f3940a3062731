package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Das Ziel, auf das gerade ein eigener Weg zeichnet.
 */
public final class Zeichenziel
{
    private static GpuTextureView farbe;
    private static GpuTextureView tiefe;

    /** Setzt Farb- und Tiefenziel. */
    public static void setzen(GpuTextureView farbZiel, GpuTextureView tiefenZiel)
    {
        // Neither view is checked, so either may be null after this call.
        farbe = farbZiel;
        tiefe = tiefenZiel;
    }

    /** Setzt beide Ziele zurueck. */
    public static void freigeben()
    {
        farbe = null;
        tiefe = null;
    }

    /** Das Farbziel des laufenden Zeichnens, oder {@code null}. */
    public static GpuTextureView farbe()
    {
        return farbe;
    }

    /** Der Tiefenpuffer dazu, oder {@code null}. */
    public static GpuTextureView tiefe()
    {
        return tiefe;
    }

    /** Ob ein eigenes Farbziel gesetzt ist. */
    public static boolean eigenes()
    {
        // Only the color target counts; a depth target set on its own does not make this true.
        return farbe != null;
    }

    private Zeichenziel()
    {}
}
