package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;

/**
 * CACHE-FILL BAR — a small world-space line above each recorded mob position
 * that visualizes its cache-fill progress: the green part grows from the left
 * with progress, the red part covers the remainder.
 *
 * <p>Rendered in {@link LevelRenderEvents#AFTER_SOLID_FEATURES} as
 * {@code lines()} geometry.
 *
 * <p>Drawn only when {@link BBSPerfConfig#ENABLE_CACHE_LOADING_BAR} is true and
 * at least one bar was recorded.
 */
public final class CacheBarRenderer
{
    private CacheBarRenderer()
    {
    }

    /** Per-batch snapshot: 4 floats per bar, {@code [cx, cy, cz, prog]}. */
    private static float[] SNAP = new float[0];
    private static int SNAP_COUNT = 0;

    /** Registered once. The consumer body is guarded by the master flag. */
    private static volatile boolean REGISTERED = false;

    /** Bar half-width on each side of the mob centre. */
    private static final float HALF_W = 0.35F;
    /** Bar height ABOVE the mob position. */
    private static final float HEIGHT = 2.35F;

    /** Register the AFTER_SOLID_FEATURES draw, once (idempotent). */
    public static void register()
    {
        if (REGISTERED)
        {
            return;
        }
        REGISTERED = true;

        LevelRenderEvents.AFTER_SOLID_FEATURES.register(ctx ->
        {
            // Checked before the try, so nothing is submitted when the bar is off or no bars were
            // recorded.
            if (!BBSPerfConfig.ENABLE_CACHE_LOADING_BAR || SNAP_COUNT == 0)
            {
                return;
            }
            // CRASH-RISK (escape): an uncaught throw here would break the
            // level render.
            try
            {
                draw(ctx.poseStack(), ctx.submitNodeCollector());
            }
            catch (Throwable ignore)
            {
            }
        });
    }

    /**
     * Reset the snapshot at the start of a draw batch, ensuring capacity for
     * {@code expected} bars (4 floats each: cx, cy, cz, progress). The progress
     * sent with {@link #record} drives the green fill width — 0 empty … 1 full.
     *
     * @param expected an estimate of how many bars this batch carries
     */
    public static void beginFrame(int expected)
    {
        SNAP_COUNT = 0;
        int want = expected * 4;
        if (SNAP.length < want)
        {
            // Grows to at least double the old length, and never shrinks. Example: length 40 with
            // expected = 12 needs 48, so the new length is 80. The old contents are not copied,
            // since the count was just reset.
            SNAP = new float[Math.max(want, SNAP.length * 2)];
        }
    }

    /**
     * Record one cache-fill bar anchored at a camera-relative world position.
     *
     * @param camRel   the mob's transform in CAMERA-RELATIVE world space; its
     *                 translation is used as the anchor
     * @param progress cache-fill progress, 0.0 (empty) … 1.0 (full); clamped
     */
    public static void record(Matrix4f camRel, float progress)
    {
        int base = SNAP_COUNT * 4;
        // Bars beyond the capacity reserved by beginFrame are silently dropped.
        if (base + 4 > SNAP.length)
        {
            return; // beyond capacity; dropped
        }
        // m30 to m32 are the translation column of a JOML matrix.
        SNAP[base] = camRel.m30();
        SNAP[base + 1] = camRel.m31();
        SNAP[base + 2] = camRel.m32();
        SNAP[base + 3] = progress < 0.0F ? 0.0F : (progress > 1.0F ? 1.0F : progress);
        SNAP_COUNT += 1;
    }

    /**
     * Draw every snapshotted bar as horizontal line segments — green for the
     * filled part, red for the rest. Uses {@link RenderTypes#lines()} so no
     * custom {@code RenderType} has to be built.
     */
    private static void draw(PoseStack poseStack, SubmitNodeCollector nodes)
    {
        if (poseStack == null || nodes == null)
        {
            return;
        }

        nodes.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, consumer) ->
        {
            Matrix4f m = pose.pose();
            for (int i = 0; i < SNAP_COUNT; i++)
            {
                int base = i * 4;
                float cx = SNAP[base];
                float cy = SNAP[base + 1] + HEIGHT;
                float cz = SNAP[base + 2];
                float t = SNAP[base + 3]; // 0 empty … 1 full

                float xL = cx - HALF_W;        // left end
                float xR = cx + HALF_W;        // right end

                // split point: green from xL to xSplit, red from xSplit to xR.
                float xSplit = xL + (HALF_W * 2.0F) * t;

                // The thresholds skip zero-length segments. A full bar has no red part and an
                // empty bar has no green part.
                if (t > 0.001F)
                {
                    // For line geometry the normal gives the line direction, here along +X.
                    consumer.addVertex(m, xL, cy, cz).setColor(60, 220, 90, 255).setNormal(pose, 1.0F, 0.0F, 0.0F);
                    consumer.addVertex(m, xSplit, cy, cz).setColor(60, 220, 90, 255).setNormal(pose, 1.0F, 0.0F, 0.0F);
                }
                if (t < 0.999F)
                {
                    consumer.addVertex(m, xSplit, cy, cz).setColor(210, 60, 60, 255).setNormal(pose, 1.0F, 0.0F, 0.0F);
                    consumer.addVertex(m, xR, cy, cz).setColor(210, 60, 60, 255).setNormal(pose, 1.0F, 0.0F, 0.0F);
                }
            }
        });
    }
}
