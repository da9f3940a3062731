package com.norraria.bbstools.client.ui;

import com.norraria.bbstools.client.bbs.fastpath.AnimationBakeCache;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * Replay-dock "animation cache" progress bar.
 *
 * <p>An in-panel {@link UIElement} that renders a text label and a thin
 * cache-fill bar.
 *
 * <h3>What it shows</h3>
 * For every selected non-group replay it reads bake progress from
 * {@link AnimationBakeCache#getProgress(java.util.UUID)} and sums it:
 * <ul>
 *   <li>{@code null} → "no bake yet" (0% fill, red).</li>
 *   <li>cached &lt; expected → partially filled (red → green as frames accumulate).</li>
 *   <li>cached ≥ expected (and expected &gt; 0) → fully filled (green).</li>
 * </ul>
 * When army baking is disabled, or nothing is selected, the bar is drawn grey.
 *
 * <h3>Passive only</h3>
 * Reads cache state on {@link #render(UIContext)} — it NEVER triggers a bake.
 * Because the progress is re-read each frame, the bar updates live as frames
 * are added to the cache.
 *
 * <p>Exception-safe: every cache read in {@code render()} is wrapped.
 */
public class ReplayCacheBar extends UIElement
{
    private static final int RED   = 0xFFD23C3C;
    private static final int GREEN = 0xFF3CDC5A;
    private static final int GREY  = 0xFF555555;
    private static final int TEXT  = 0xFFFFFFFF;

    private static final int BAR_H = 4;

    private final UIReplaysOverlayPanel panel;

    public ReplayCacheBar(UIReplaysOverlayPanel panel)
    {
        this.panel = panel;
        /* Reserve vertical room: label line + gap + bar (BAR_H). */
        this.h(16);
        this.tooltip(IKey.constant(
            "Animation cache: green = baked frames, red = still live. "
            + "Fills as the film plays; with background-bake on it also fills "
            + "while paused."));
    }

    /**
     * Sum cache progress across ALL selected non-group replays so the bar
     * reflects the whole selection, and updates live as frames get baked.
     */
    @Override
    public void render(UIContext context)
    {
        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;

        /* ---------- read cache progress (exception-safe, never triggers bake) ---------- */
        long cached = 0L;
        long expected = 0L;
        int withData = 0;
        int total = 0;
        try
        {
            List<Replay> selected = this.panel.replays.getSelectedReplays();
            if (selected != null)
            {
                for (Replay r : selected)
                {
                    if (r == null || r.isGroup.get())
                    {
                        continue;
                    }
                    total++;

                    /* getProgress returns null when no bake exists yet, else a
                     * two-slot int[] {framesBaked, expectedFrames}. */
                    int[] p = AnimationBakeCache.getProgress(r.uuid.get());
                    // A replay with no bake, or with zero expected frames, still counts in total
                    // but not in withData, so the label can read "(1/2)".
                    if (p != null && p[1] > 0)
                    {
                        // Frame counts are summed as long so a large selection cannot overflow
                        // int; e.g. 50/100 and 100/100 add up to 150/250.
                        cached += (long) p[0];
                        expected += (long) p[1];
                        withData++;
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
            /* cache read is best-effort; leave everything at zero / unknown */
        }

        // Clamped to 0..1 because cached may exceed expected; 150/250 gives 0.6, shown as "Cache
        // 60%" with 60% of the width green.
        float frac = expected > 0 ? (float) cached / (float) expected : 0f;
        if (frac < 0f) frac = 0f;
        if (frac > 1f) frac = 1f;

        /* ---------- label (aggregate %) ---------- */
        boolean off = !BBSPerfConfig.ENABLE_ARMY_BAKE;
        FontRenderer font = context.batcher.getFont();
        String label;
        // Order matters: an empty selection wins over "off", and "off" wins over the no-data hint.
        if (total == 0)
        {
            label = "Cache —";
        }
        else if (off)
        {
            label = "Cache off";
        }
        else if (withData == 0)
        {
            label = "Cache 0% (play or pause to bake)";
        }
        else
        {
            label = "Cache " + Math.round(frac * 100f) + "%";
            if (total > 1)
            {
                label += "  (" + withData + "/" + total + ")";
            }
        }
        context.batcher.text(label, x, y, TEXT, true);

        /* ---------- thin fill bar under the label ---------- */
        int barY = y + font.getHeight() + 1;
        // Grey covers both a disabled bake and an empty selection; otherwise a full red track is
        // drawn first and green over it.
        if (off || total == 0)
        {
            context.batcher.box(x, barY, x + w, barY + BAR_H, GREY);
        }
        else
        {
            context.batcher.box(x, barY, x + w, barY + BAR_H, RED);
            // Truncates toward zero, so with w=100 any fraction below 0.01 draws no green at all.
            int fillW = (int) (w * frac);
            if (fillW > 0)
            {
                context.batcher.box(x, barY, x + fillW, barY + BAR_H, GREEN);
            }
        }

        super.render(context);
    }
}
