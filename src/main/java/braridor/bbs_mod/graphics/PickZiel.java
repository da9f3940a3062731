package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Das Ziel, auf das ein Auswahl-Durchgang zeichnet -- der Stencil-Puffer.
 */
public final class PickZiel
{
    /** Das aktuelle Ziel, oder null, wenn niemand angemeldet hat. */
    private static GpuTextureView aktiv;
    private static GpuTextureView tiefe;

    /** Meldet Farb- und Tiefenziel fuer den Auswahl-Durchgang an. */
    public static void anmelden(GpuTextureView farbe, GpuTextureView tiefenpuffer)
    {
        // Overwrites any earlier registration without checking it, so nesting is not tracked.
        aktiv = farbe;
        tiefe = tiefenpuffer;
    }

    /** Nach dem Durchgang: beide Ziele vergessen. */
    public static void abmelden()
    {
        aktiv = null;
        tiefe = null;
    }

    public static GpuTextureView aktiv()
    {
        return aktiv;
    }

    public static GpuTextureView tiefe()
    {
        return tiefe;
    }

    /**
     * Das Ziel, oder ein Absturz mit Anleitung, wenn keines angemeldet ist.
     */
    public static GpuTextureView pflicht()
    {
        // Only the colour target is checked here, so tiefe may still be null when this returns.
        if (aktiv == null)
        {
            throw new IllegalStateException("Auswahl-Zeichnung ohne angemeldetes Ziel. "
                + "Erwartet wird ein StencilFormFramebuffer.apply() davor; ohne das "
                + "wuerden die Kennungsfarben sichtbar ins Bild gemalt und der Klick "
                + "fande nichts mehr.");
        }

        return aktiv;
    }

    private PickZiel()
    {}
}
