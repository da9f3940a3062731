/*
 * Reports screen rectangles to a ZonenMelder for the timeline clip editor: the vertical scrollbar
 * as "clip/scroll" and each visible clip as "clip/<layer>/<tick>". Each clip's box is cut to the
 * editor area below the ruler. A clip is reported only if it is the one found at the centre of its
 * visible box. Nothing is reported without clips or with a layer height of zero or less.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.ZonenMelder;

import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;

/**
 * Meldet die Scrollleiste und die sichtbaren Clips des Timeline-Editors
 * als Zonen.
 */
public final class ClipZonen
{
    private ClipZonen()
    {}

    public static void melden(ZonenMelder melder, UIClips ui)
    {
        Clips clips = ui.getClips();

        if (clips == null)
        {
            return;
        }

        Area flaeche = ui.area;
        // The top limit is the bottom of the ruler, so the parts of clips that are scrolled under
        // the ruler are cut off.
        int oberkante = TimelineRulerRenderer.getRulerBottom(flaeche);
        int hoehe = ui.getLayerHeight();

        if (hoehe <= 0)
        {
            return;
        }

        if (ui.vertical != null && ui.vertical.hasScrollbar())
        {
            Area balken = ui.vertical.getScrollbarArea();

            melder.melden("clip/scroll", balken.x, balken.y, balken.w, balken.h);
        }

        for (Clip clip : clips.get())
        {
            // Clamping cuts the clip to the area; for example graph x 50 to 300 in an area from
            // 100 to 250 gives a box from 100 to 250.
            int x1 = Math.max(ui.toGraphX(clip.tick.get()), flaeche.x);
            int x2 = Math.min(ui.toGraphX(clip.tick.get() + clip.duration.get()), flaeche.ex());
            int y1 = Math.max(ui.toLayerY(clip.layer.get()), oberkante);
            int y2 = Math.min(ui.toLayerY(clip.layer.get()) + hoehe, flaeche.ey());

            // An empty width or height means the clip is scrolled fully out of view.
            if (x2 - x1 <= 0 || y2 - y1 <= 0)
            {
                continue;
            }

            // The centre of the visible box is mapped back to a tick and a layer, and getClipAt
            // must return this very clip.
            int kx = (x1 + x2) / 2;
            int ky = (y1 + y2) / 2;

            /* Nur der obere sichtbare Clip, nicht die von ihm verdeckten */
            if (clips.getClipAt(ui.fromGraphX(kx), ui.fromLayerY(ky)) != clip)
            {
                continue;
            }

            // The id is built from layer and start tick, so two clips on the same layer at the
            // same tick would report the same name.
            melder.melden("clip/" + clip.layer.get() + "/" + clip.tick.get(), x1, y1, x2 - x1, y2 - y1);
        }
    }
}
