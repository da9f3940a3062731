package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.ui.film.clips.renderer.IUIClipRenderer;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * Zeichnet Kamera-Clips in der Kamera-Spur
 */
public final class KameraSpurBalken
{
    /**
     * Mindestbreite eines Clips
     */
    public static final int MIN_BREITE = 3;

    /**
     * Deckkraft der Abdunkelung über einem Clip, schwächer wenn er gewählt ist
     */
    private static final float SCHLEIER = 0.18F;
    /**
     * Alpha 0.18 normally and 0.06 when selected, so selected clips look lighter.
     */
    private static final float SCHLEIER_GEWAEHLT = 0.06F;

    private KameraSpurBalken()
    {}

    /**
     * Zeichnet einen Kamera-Clip abgedunkelt in seiner Spur
     */
    public static void zeichne(UIContext context, UIClips clips, Clip clip, Area balken, boolean gewaehlt)
    {
        IUIClipRenderer renderer = clips.getRenderers().get(clip);

        /* Oben und unten je einen Pixel einrücken, mindestens 2 Pixel hoch */
        balken.y += 1;
        // Modifies the caller's Area. For example, h 10 gives y + 1 and h 8. h 3 gives 2, never
        // less.
        balken.h = Math.max(2, balken.h - 2);

        // gewaehlt is passed for both selection flags.
        renderer.renderClip(context, clips, clip, balken, gewaehlt, gewaehlt);

        // Drawn after the clip, so the overlay covers it.
        context.batcher.box(balken.x, balken.y, balken.ex(), balken.ey(),
            Colors.setA(BBSSettings.deepSurface(), gewaehlt ? SCHLEIER_GEWAEHLT : SCHLEIER));
    }
}
