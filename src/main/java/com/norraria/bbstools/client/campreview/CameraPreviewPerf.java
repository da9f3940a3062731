package com.norraria.bbstools.client.campreview;

import braridor.bbs_mod.ui.framework.UIScreen;

import net.minecraft.client.Minecraft;

/**
 * Performance switches for the camera-preview pipeline. Each toggle is a
 * static field that can be changed at runtime.
 */
public final class CameraPreviewPerf
{
    /** Master kill switch. When off, no previews render at all. */
    public static boolean ENABLED = true;

    /** Skip rendering previews while the BBS dashboard is closed. */
    public static boolean SKIP_WHEN_DASHBOARD_CLOSED = true;

    /** Don't render previews whose window rect is fully off-screen. */
    public static boolean SKIP_WHEN_OFFSCREEN = true;

    /**
     * Render previews once every N world-render frames. N=1 → every frame
     * (default). N=2 → every other frame. N=4 → every fourth frame.
     */
    public static int FRAME_SKIP_STRIDE = 1;

    /** Internal frame counter for stride-based skipping. */
    private static long FRAME_COUNTER = 0L;

    // ---- Stats (cumulative since last reset) ----
    public static long previewsRendered = 0;
    public static long previewsSkippedDashboard = 0;
    public static long previewsSkippedOffscreen = 0;
    public static long previewsSkippedStride = 0;
    public static long previewsSkippedShadowPass = 0;

    private CameraPreviewPerf() {}

    /**
     * Cheap pre-filter called once per world-render frame. Returns true
     * when previews should be skipped entirely. Caller still needs to do
     * per-preview visibility checks via {@link #shouldSkipPreview(CameraPreview)}.
     */
    public static boolean shouldSkipFrame()
    {
        if (!ENABLED) return true;
        // The counter advances only while ENABLED is on, and it advances before the dashboard
        // check. Frames skipped for a closed dashboard therefore still move the stride phase.
        FRAME_COUNTER++;
        // With stride 4, counter values 4, 8, 12… render and the three frames between them are
        // skipped. A stride of 1 or less disables stride skipping.
        if (FRAME_SKIP_STRIDE > 1 && (FRAME_COUNTER % FRAME_SKIP_STRIDE) != 0)
        {
            // This counts skipped frames, not individual previews, despite the field name.
            previewsSkippedStride++;
            return true;
        }
        if (SKIP_WHEN_DASHBOARD_CLOSED)
        {
            Minecraft mc = Minecraft.getInstance();
            // Having no open screen also counts as closed, because instanceof is false for null.
            if (mc != null && !(mc.gui.screen() instanceof UIScreen))
            {
                previewsSkippedDashboard++;
                return true;
            }
        }
        return false;
    }

    /**
     * Per-preview visibility check. Returns true when the preview should
     * be skipped (off-screen). Increments the corresponding counter.
     */
    public static boolean shouldSkipPreview(CameraPreview preview)
    {
        if (SKIP_WHEN_OFFSCREEN)
        {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getWindow() != null)
            {
                int sw = mc.getWindow().getGuiScaledWidth();
                int sh = mc.getWindow().getGuiScaledHeight();
                // Coordinates are GUI-scaled. A rect is skipped only when it lies strictly past an
                // edge, so a rect that just touches the screen border still renders.
                if (preview.windowX + preview.windowW < 0
                    || preview.windowY + preview.windowH < 0
                    || preview.windowX > sw
                    || preview.windowY > sh)
                {
                    previewsSkippedOffscreen++;
                    return true;
                }
            }
        }
        // This counts previews that passed the visibility check, even if allocating or rendering
        // their framebuffer fails later.
        previewsRendered++;
        return false;
    }

    public static void resetCounters()
    {
        previewsRendered = 0;
        previewsSkippedDashboard = 0;
        previewsSkippedOffscreen = 0;
        previewsSkippedStride = 0;
        previewsSkippedShadowPass = 0;
    }

    public static String dump()
    {
        return String.format(
            "render=%d skip_dash=%d skip_offscreen=%d skip_stride=%d skip_shadow=%d  "
                + "(stride=%d, skip_closed=%s, skip_off=%s)",
            previewsRendered, previewsSkippedDashboard, previewsSkippedOffscreen,
            previewsSkippedStride, previewsSkippedShadowPass,
            FRAME_SKIP_STRIDE, SKIP_WHEN_DASHBOARD_CLOSED, SKIP_WHEN_OFFSCREEN);
    }
}
