package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.client.mixin.CameraInvokerMixin;
import com.norraria.bbstools.client.util.PreviewPassState;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.Erweiterungen;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-frame pass for camera previews.
 *
 * Called from {@code LevelRenderEvents.END_MAIN} — fires once after the main
 * world render. The camera's current pose is saved, then for each enabled
 * preview:
 *   1. set the camera to the preview's resolved pose
 *   2. make sure the preview's framebuffer is allocated
 *   3. clear it to black
 *   4. blit the main render target into it
 * Finally the camera pose is restored.
 *
 * The RENDERING_PREVIEW flag guards against re-entry.
 *
 * Skipped when:
 *   - another extension is already rendering previews
 *   - no previews configured (cheap fast-path)
 *   - the perf gate or a preview pass state says so
 *   - Iris is running a shadow pass
 */
public final class CameraPreviewRenderHook
{
    private static final Logger LOG = LoggerFactory.getLogger("bbs/cam-preview/hook");
    /** True while the preview loop is running. */
    private static boolean RENDERING_PREVIEW = false;

    public static boolean isRenderingPreview() { return RENDERING_PREVIEW; }

    private CameraPreviewRenderHook() {}

    /**
     * Registered on {@code LevelRenderEvents.END_MAIN}.
     */
    public static void onWorldRenderLast(LevelRenderContext ctx)
    {
        // Previews are already being handled by an extension.
        if (Erweiterungen.vorschauRendert()) return;

        // These cheap checks run before shouldSkipFrame, so the stride counter and stats don't
        // advance on frames with no work.
        if (CameraPreviewRegistry.list().isEmpty()) return;
        // Re-entry guard: a nested END_MAIN during the loop must not touch the camera again.
        if (RENDERING_PREVIEW) return;

        // Performance gate — see CameraPreviewPerf
        if (CameraPreviewPerf.shouldSkipFrame()) return;

        // This runs after the perf gate, so frames skipped here still advanced the stride counter.
        if (PreviewPassState.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.levelRenderer == null || mc.level == null) return;
        RenderTarget mainFb = mc.gameRenderer.mainRenderTarget();
        if (mainFb == null) return;

        Camera camera = mc.gameRenderer.mainCamera();
        if (camera == null) return;

        // Don't render previews while Iris runs a shadow pass.
        if (BBSRendering.isIrisShadowPass()) return;

        // Save original state — we mutate, then restore in finally for safety.
        double savedX = camera.position().x;
        // The pose is captured before any mutation so the finally block can put the camera back
        // exactly.
        double savedY = camera.position().y;
        double savedZ = camera.position().z;
        float savedYaw = camera.yRot();
        float savedPitch = camera.xRot();
        // The cast goes through Object so the compiler accepts the mixin interface, which Camera
        // does not declare.
        CameraInvokerMixin invoker = (CameraInvokerMixin) (Object) camera;

        RENDERING_PREVIEW = true;
        try
        {
            for (CameraPreview p : CameraPreviewRegistry.list())
            {
                // Previews owned by an extension are rendered elsewhere.
                if (Erweiterungen.vorschauGehoert(p.id)) continue;
                if (!p.enabled) continue;
                // Only enabled previews not owned by an extension reach the visibility check, so
                // only they affect its counters.
                if (CameraPreviewPerf.shouldSkipPreview(p)) continue;
                try
                {
                    CameraPreviewRegistry.ensureFramebuffer(p);
                    // Allocation failed, so there is no target to draw into.
                    if (p.framebuffer == null) continue;
                    renderPreview(mc, ctx, invoker, p);
                }
                catch (Throwable t)
                {
                    // Failures are isolated per preview so the remaining previews still render.
                    LOG.debug("preview render '{}' failed: {}", p.name, t.toString());
                }
            }
        }
        finally
        {
            // The camera is always restored, even after a failure, before the rest of the frame
            // sees it.
            invoker.bbsRenewed$setPos(savedX, savedY, savedZ);
            invoker.bbsRenewed$setRotation(savedYaw, savedPitch);
            RENDERING_PREVIEW = false;
        }
    }

    private static void renderPreview(Minecraft mc, LevelRenderContext ctx, CameraInvokerMixin invoker, CameraPreview p)
    {
        double[] pose = CameraPreviewRegistry.resolvePose(p);
        invoker.bbsRenewed$setPos(pose[0], pose[1], pose[2]);
        invoker.bbsRenewed$setRotation((float) pose[3], (float) pose[4]);

        RenderTarget fb = p.framebuffer;
        clearToBlack(fb);
        // Copies the main view; there is no separate world render at the preview pose.
        blitMainIntoPreview(mc.gameRenderer.mainRenderTarget(), fb);
    }

    private static final Vector4f CLEAR_BLACK = new Vector4f(0f, 0f, 0f, 1f);

    private static void clearToBlack(RenderTarget fb)
    {
        // Clear color and depth together when a depth texture exists, otherwise color only.
        if (fb.useDepth && fb.getDepthTexture() != null)
        {
            // Depth is cleared to 0 along with the black color.
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(fb.getColorTexture(), CLEAR_BLACK, fb.getDepthTexture(), 0d);
        }
        else
        {
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(fb.getColorTexture(), CLEAR_BLACK);
        }
    }

    /**
     * Blit the main framebuffer into the preview buffer so each preview
     * shows the same view as the real camera.
     */
    private static void blitMainIntoPreview(RenderTarget src, RenderTarget dst)
    {
        // Copies both color and depth from the main target, so the preview shows the real camera's
        // view regardless of the preview's pose.
        src.blitAndBlendToTexture(dst.getColorTextureView(), dst.getDepthTextureView());
    }
}
