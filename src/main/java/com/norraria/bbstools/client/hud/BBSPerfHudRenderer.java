/*
 * Paints a six-line performance readout in the top-left corner of the HUD while BBSPerfHud.ENABLED
 * is set. register adds the painter as the last HUD element and installs the debug toggle. Each
 * frame, onHudRender returns early if the panel is off or the HUD is hidden. Otherwise it calls
 * buildLines to refill the shared LINES array from BBSPerfConfig counters and runtime memory, then
 * draws a bordered background and the lines. The StringBuilder and the line array are reused every
 * frame rather than allocated anew.
 */
package com.norraria.bbstools.client.hud;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.perf.BBSPerfHud;
import com.norraria.bbstools.sonden.Messregister;

import braridor.bbs_mod.client.HudSichtbarkeit;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BBSPerfHudRenderer
{
    private static final int LINE_COUNT   = 6;
    private static final int PANEL_X      = 5;
    private static final int PANEL_Y      = 5;
    private static final int PAD_X        = 4;
    private static final int PAD_Y        = 3;
    private static final int LINE_HEIGHT  = 10;
    private static final int PANEL_WIDTH  = 260;

    private static final int BG_COLOR     = 0x99000000;
    private static final int BORDER_COLOR = 0x40888888;
    private static final int TEXT_COLOR   = 0xFFCCCCCC;
    private static final int WARN_COLOR   = 0xFFFFAA55;

    /**
     * Shared scratch buffer; buildLines clears it with setLength(0) before each line, so no text
     * carries from one line into the next.
     */
    private static final StringBuilder SCRATCH = new StringBuilder(128);
    private static final String[] LINES = new String[LINE_COUNT];

    private BBSPerfHudRenderer()
    {
    }

    public static void register()
    {
        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath("bbstools", "perf_hud"),
            BBSPerfHudRenderer::onHudRender
        );
        // The overlay's "perfhud" switch turns the panel on and off.
        Messregister.HALTER.aktiv.feature(new BBSPerfHud.Debugger());
    }

    private static void onHudRender(GuiGraphicsExtractor ctx, DeltaTracker tickCounter)
    {
        if (!BBSPerfHud.ENABLED) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        if (mc.options != null && HudSichtbarkeit.istVersteckt()) return;
        Font fr = mc.font;
        if (fr == null) return;

        buildLines(mc);

        // 3*2 + 10*6 = 66 pixels tall, so the panel spans (5,5) to (265,71).
        int panelH = PAD_Y * 2 + LINE_HEIGHT * LINE_COUNT;
        int x0 = PANEL_X;
        int y0 = PANEL_Y;
        int x1 = x0 + PANEL_WIDTH;
        int y1 = y0 + panelH;

        // The background goes down first, then four one-pixel border strips are drawn over it
        // along the top, bottom, left and right edges.
        ctx.fill(x0, y0, x1, y1, BG_COLOR);
        ctx.fill(x0,     y0,     x1,     y0 + 1, BORDER_COLOR);
        ctx.fill(x0,     y1 - 1, x1,     y1,     BORDER_COLOR);
        ctx.fill(x0,     y0,     x0 + 1, y1,     BORDER_COLOR);
        ctx.fill(x1 - 1, y0,     x1,     y1,     BORDER_COLOR);

        int tx = x0 + PAD_X;
        int ty = y0 + PAD_Y;
        for (int i = 0; i < LINE_COUNT; i++)
        {
            String s = LINES[i];
            // A null slot is skipped but still keeps its row, since each y position comes from the
            // index.
            if (s == null) continue;
            // Index 2 is the Veil batching line; it switches to the warning colour when fallback
            // frames outnumber batched ones.
            int color = (i == 2 && BBSPerfConfig.veilBatchFramesFallback > BBSPerfConfig.veilBatchFramesBatched)
                ? WARN_COLOR : TEXT_COLOR;
            ctx.text(fr, Component.literal(s), tx, ty + i * LINE_HEIGHT, color, true);
        }
    }

    private static void buildLines(Minecraft mc)
    {
        SCRATCH.setLength(0);
        Runtime rt = Runtime.getRuntime();
        // Heap in use is total minus free, converted to whole mebibytes by integer division, so
        // 1.9 MiB shows as 1.
        long usedMb  = (rt.totalMemory() - rt.freeMemory()) / (1L << 20);
        long maxMb   = rt.maxMemory() / (1L << 20);
        SCRATCH.append("FPS: ").append(mc.getFps())
               .append("  RAM: ").append(usedMb).append('/').append(maxMb).append(" MB");
        LINES[0] = SCRATCH.toString();

        SCRATCH.setLength(0);
        SCRATCH.append("Form calls: ").append(BBSPerfConfig.formRendererCallCount)
               .append("  skips: ").append(BBSPerfConfig.formRendererSkipCount)
               .append("  dist-cull: ").append(BBSPerfConfig.distanceCullCount);
        LINES[1] = SCRATCH.toString();

        SCRATCH.setLength(0);
        long batched  = BBSPerfConfig.veilBatchFramesBatched;
        long fallback = BBSPerfConfig.veilBatchFramesFallback;
        long replays  = BBSPerfConfig.veilBatchReplaysSubmitted;
        long denom    = batched + fallback;
        // Percentage of batched frames: 30 batched and 10 fallback gives 75.0%. With no frames
        // yet, the zero denominator is avoided and 0.0% is shown.
        double ratio  = denom > 0 ? (batched * 100.0 / denom) : 0.0;
        SCRATCH.append("Veil batched: ").append(batched)
               .append("  fallback: ").append(fallback)
               .append("  replays: ").append(replays)
               .append("  ratio: ");
        appendPercent(SCRATCH, ratio);
        LINES[2] = SCRATCH.toString();

        SCRATCH.setLength(0);
        SCRATCH.append("AccelRender cap: ").append(BBSPerfConfig.ACCEL_RENDER_MAX_VISIBLE)
               .append("  slow-frame strikes: ").append(BBSPerfConfig.ACCEL_RENDER_SLOW_FRAME_STRIKES)
               .append(" @ ");
        appendOneDp(SCRATCH, BBSPerfConfig.ACCEL_RENDER_SLOW_FRAME_MS);
        SCRATCH.append("ms");
        LINES[3] = SCRATCH.toString();

        SCRATCH.setLength(0);
        SCRATCH.append("Replay frustum cull: ")
               .append(BBSPerfConfig.replayFrustumCullCount);
        LINES[4] = SCRATCH.toString();

        SCRATCH.setLength(0);
        SCRATCH.append("LOD bp skip: ")
               .append(BBSPerfConfig.lodBodyPartSkipCount)
               .append("  Shadow skip: ")
               .append(BBSPerfConfig.shadowCullCount);
        LINES[5] = SCRATCH.toString();
    }

    private static void appendPercent(StringBuilder sb, double v)
    {
        appendOneDp(sb, v);
        sb.append('%');
    }

    /**
     * Writes v rounded to one decimal without String.format. 12.345 scales to 123 and prints 12.3.
     * A negative value prints its sign and then the magnitude: -1.25 rounds to -12 and prints
     * -1.2. NaN and infinities print as two dashes.
     */
    private static void appendOneDp(StringBuilder sb, double v)
    {
        if (Double.isNaN(v) || Double.isInfinite(v))
        {
            sb.append("--");
            return;
        }
        long scaled = Math.round(v * 10.0);
        // Negating first keeps scaled / 10 and scaled % 10 non-negative, since Java's remainder
        // takes the sign of the dividend.
        if (scaled < 0) { sb.append('-'); scaled = -scaled; }
        sb.append(scaled / 10).append('.').append(scaled % 10);
    }
}
