/*
 * Renders each active camera clip into its own offscreen TextureTarget before the player view, and
 * can render one camera again just to run bone hover picking. render walks the registry snapshot
 * while PreviewPassState.PREVIEW_PASS_ACTIVE is set, so a call made during the pass returns at
 * once. Afterwards it hands the ids it drew to ClipViewportFramebuffers.garbageCollect. Both entry
 * points go through renderCamera, which moves the shared main Camera to the clip pose and swaps
 * projection, output textures, model-view and scissor state, then restores all of it in a finally
 * block. renderActors replays the film panel's entities into a SubmitNodeStorage and draws them
 * with a FeatureRenderDispatcher.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.campreview.ActiveCameraClipRegistry;
import com.norraria.bbstools.client.campreview.AltCamModeOverrides;
import com.norraria.bbstools.client.campreview.AltCameraGridRenderer;
import com.norraria.bbstools.client.campreview.BoneHoverPickRunner;
import com.norraria.bbstools.client.campreview.BoneHoverPickService;
import com.norraria.bbstools.client.campreview.CameraPreviewPerf;
import com.norraria.bbstools.client.campreview.CameraPreviewProfiler;
import com.norraria.bbstools.client.campreview.ClipViewportFramebuffers;
import com.norraria.bbstools.client.mixin.CameraInvokerMixin;
import com.norraria.bbstools.client.tracker.SprintFovState;
import com.norraria.bbstools.client.util.PreviewPassState;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import braridor.bbs_mod.camera.clips.misc.TrackerClientClip;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormTranslucentQueue;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.graphics.InverseView;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders additional-camera previews before the player-camera pass.
 */
public final class GameRendererPreviewPrePassLogik
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/pre-pass");

    public static void render(DeltaTracker ticks)
    {
        // Returns when a preview pass is already running or when previews are turned off.
        if (PreviewPassState.PREVIEW_PASS_ACTIVE || !CameraPreviewPerf.ENABLED)
        {
            return;
        }

        List<ActiveCameraClipRegistry.Active> active = ActiveCameraClipRegistry.snapshot();

        // shouldSkipFrame is only consulted when at least one camera is active, because the check
        // short-circuits.
        if (active.isEmpty() || CameraPreviewPerf.shouldSkipFrame())
        {
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        // These early returns come before the flag is set, so none of the cleanup in finally is
        // needed.
        if (mc.level == null)
        {
            return;
        }

        // Holds the ids drawn in this frame; garbageCollect receives it in finally, even if the
        // loop stopped early.
        Set<UUID> rendered = new HashSet<>();

        // The flag is set before the try so the finally always clears it, including after an
        // Error.
        PreviewPassState.PREVIEW_PASS_ACTIVE = true;

        try
        {
            for (ActiveCameraClipRegistry.Active camera : active)
            {
                // A camera without a valid pose is skipped and so never added to rendered.
                if (!camera.poseValid)
                {
                    continue;
                }

                try
                {
                    TextureTarget target = ClipViewportFramebuffers.get(camera.id);

                    // A camera with no framebuffer is also skipped silently and left out of
                    // rendered.
                    if (target != null)
                    {
                        CameraPreviewProfiler.recordPassStart();
                        renderCamera(mc, camera, target, ticks, false);
                        // If renderCamera throws, control jumps to the catch, so recordPassEnd and
                        // rendered.add are skipped for that camera.
                        CameraPreviewProfiler.recordPassEnd();
                        rendered.add(camera.id);
                    }
                }
                catch (RuntimeException e)
                {
                    // Only RuntimeException is caught here, so one failing camera is logged with
                    // its stack trace and the rest still render; other throwables leave through
                    // the outer finally.
                    LOG.error("Additional camera {} failed", camera.id, e);
                }
            }
        }
        finally
        {
            CameraPreviewProfiler.frameEnd();
            PreviewPassState.PREVIEW_PASS_ACTIVE = false;
            ClipViewportFramebuffers.garbageCollect(rendered);
        }
    }

    /**
     * Runs hover picking for one camera and returns its result.
     */
    public static BoneHoverPickService.Result pickNow(UUID cameraClipId, BoneHoverPickService.Request request)
    {
        // Drawing happens below, so this must run on the render thread.
        RenderSystem.assertOnRenderThread();

        for (ActiveCameraClipRegistry.Active camera : ActiveCameraClipRegistry.snapshot())
        {
            // A camera whose id matches but whose pose is invalid is treated as absent, which ends
            // in the null at the bottom.
            if (!camera.id.equals(cameraClipId) || !camera.poseValid)
            {
                continue;
            }

            TextureTarget target = ClipViewportFramebuffers.get(cameraClipId);

            if (target == null)
            {
                return null;
            }

            // Installs the caller's request for this id and keeps any earlier one, so the finally
            // can put REQUESTS back exactly as it was: restored if there was one, removed if there
            // was none.
            BoneHoverPickService.Request previousRequest = BoneHoverPickService.REQUESTS.put(cameraClipId, request);

            try
            {
                Minecraft mc = Minecraft.getInstance();

                // pickingOnly is true, so the clear, grid and actor drawing are skipped and only
                // the hover pick at the end of renderCamera runs; the client's own DeltaTracker is
                // used because no ticks are passed in.
                renderCamera(mc, camera, target, mc.getDeltaTracker(), true);

                // Read after rendering; Map.get yields null when nothing is stored for this id.
                return BoneHoverPickService.RESULTS.get(cameraClipId);
            }
            finally
            {
                if (previousRequest == null)
                {
                    BoneHoverPickService.REQUESTS.remove(cameraClipId);
                }
                else
                {
                    BoneHoverPickService.REQUESTS.put(cameraClipId, previousRequest);
                }
            }
        }

        return null;
    }

    /**
     * Points the main camera at one clip and draws into target, or with pickingOnly only runs
     * hover picking; every global it touches is put back before returning.
     */
    private static void renderCamera(
        Minecraft mc,
        ActiveCameraClipRegistry.Active camera,
        TextureTarget target,
        DeltaTracker ticks,
        boolean pickingOnly)
    {
        // The main Camera object is borrowed for the preview, so its position and angles are saved
        // first for the finally block.
        Camera mainCamera = mc.gameRenderer.mainCamera();
        Vec3 pos = mainCamera.position();
        float yRot = mainCamera.yRot();
        float xRot = mainCamera.xRot();

        // Every global that the body overwrites is captured here; the scissor state and the two
        // camera matrices are copied, because the body later mutates those same objects in place.
        com.mojang.blaze3d.buffers.GpuBufferSlice projectionBackup = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType projectionTypeBackup = RenderSystem.getProjectionType();
        com.mojang.blaze3d.buffers.GpuBufferSlice lightsBackup = RenderSystem.getShaderLights();
        com.mojang.blaze3d.textures.GpuTextureView colorBackup = RenderSystem.outputColorTextureOverride;
        com.mojang.blaze3d.textures.GpuTextureView depthBackup = RenderSystem.outputDepthTextureOverride;
        com.mojang.blaze3d.textures.GpuTextureView zeichenZielFarbeBackup = Zeichenziel.farbe();
        com.mojang.blaze3d.textures.GpuTextureView zeichenZielTiefeBackup = Zeichenziel.tiefe();
        com.mojang.blaze3d.systems.ScissorState scissorBackup =
            new com.mojang.blaze3d.systems.ScissorState(RenderSystem.getScissorStateForRenderTypeDraws());
        org.joml.Matrix4f previousCamera = new org.joml.Matrix4f(BBSRendering.camera);
        org.joml.Matrix3f previousViewNormal = new org.joml.Matrix3f(InverseView.get());
        // The value suspend returns is handed back to restore in finally.
        boolean queueSuspended = FormTranslucentQueue.suspend();

        CameraInvokerMixin invoker = (CameraInvokerMixin) mainCamera;
        // A free pose from AltCamModeOverrides.FREE_POSES takes the place of the clip pose when
        // one exists for this id; entries 0 to 2 are the position, and 3 and 4 are passed as the
        // two angles in the same order the restore call passes yRot, xRot.
        double[] cameraPose = AltCamModeOverrides.FREE_POSES.getOrDefault(camera.id, camera.pose);
        org.joml.Matrix4fStack modelView = RenderSystem.getModelViewStack();

        // Pushed before the try and popped in finally, so the stack stays balanced even when the
        // body throws.
        modelView.pushMatrix();

        // The projection buffer is closed when this block exits, before the finally sets the saved
        // projection back.
        try (ProjectionMatrixBuffer projectionMatrixBuffer = new ProjectionMatrixBuffer("bbs-additional-camera"))
        {
            invoker.bbsRenewed$setPos(cameraPose[0], cameraPose[1], cameraPose[2]);
            invoker.bbsRenewed$setRotation((float) cameraPose[3], (float) cameraPose[4]);

            // Built after the camera was moved, so it is the inverse (conjugate) of the clip
            // rotation; the same matrix goes to BBSRendering.camera and the model-view, while
            // InverseView gets the plain rotation.
            org.joml.Matrix4f cameraMatrix = new org.joml.Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));

            BBSRendering.camera.set(cameraMatrix);
            InverseView.set(new org.joml.Matrix3f().rotation(mainCamera.rotation()));
            modelView.set(cameraMatrix);

            // With MANUAL_SPRINT the clip fov is scaled by 1.3, for example 70 becomes 91 degrees;
            // otherwise TrackerClientClip adjusts it.
            double fov = SprintFovState.MANUAL_SPRINT
                ? camera.clip.fov.get().floatValue() * 1.3
                : TrackerClientClip.adjustFovForSprint(camera.clip.fov.get().floatValue());
            // The cast applies to width, so the division is done in float: a 1280x720 target gives
            // an aspect of about 1.78, with a near plane of 0.05 and a far plane of 1024.
            org.joml.Matrix4f projection = new org.joml.Matrix4f().perspective(
                (float) Math.toRadians(fov),
                (float) target.width / target.height,
                0.05F,
                1024F);

            RenderSystem.setProjectionMatrix(projectionMatrixBuffer.getBuffer(Projektion.umgekehrt(projection)), ProjectionType.PERSPECTIVE);
            // Output is redirected to the target through both the RenderSystem overrides and
            // Zeichenziel.
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            Zeichenziel.setzen(target.getColorTextureView(), target.getDepthTextureView());
            // Scissor is disabled for the preview; finally copies the saved state back into the
            // live scissor object.
            RenderSystem.disableScissorForRenderTypeDraws();

            if (!pickingOnly)
            {
                // In a full render the target is cleared to opaque black with depth 0 before the
                // grid and then the actors are drawn.
                RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                    target.getColorTexture(),
                    new Vector4f(0F, 0F, 0F, 1F),
                    target.getDepthTexture(),
                    0D);

                AltCameraGridRenderer.render(mc, mainCamera, projection, target);
                renderActors(mc, mainCamera, ticks.getGameTimeDeltaPartialTick(false));
            }

            // Hover picking runs in both modes, using a state built from the moved camera and the
            // target's size.
            CameraRenderState hoverCamera = new CameraRenderState();

            hoverCamera.pos = mainCamera.position();
            hoverCamera.xRot = mainCamera.xRot();
            hoverCamera.yRot = mainCamera.yRot();
            hoverCamera.orientation = new org.joml.Quaternionf(mainCamera.rotation());

            BoneHoverPickRunner.runHover(camera.id, hoverCamera, target.width, target.height);
        }
        finally
        {
            // The camera pose is restored first, then the matrices and buffers in reverse of how
            // they were changed.
            invoker.bbsRenewed$setPos(pos.x, pos.y, pos.z);
            invoker.bbsRenewed$setRotation(yRot, xRot);
            modelView.popMatrix();
            BBSRendering.camera.set(previousCamera);
            InverseView.set(previousViewNormal);
            RenderSystem.setProjectionMatrix(projectionBackup, projectionTypeBackup);
            RenderSystem.setShaderLights(lightsBackup);
            RenderSystem.getScissorStateForRenderTypeDraws().setFrom(scissorBackup);
            RenderSystem.outputColorTextureOverride = colorBackup;
            RenderSystem.outputDepthTextureOverride = depthBackup;
            Zeichenziel.setzen(zeichenZielFarbeBackup, zeichenZielTiefeBackup);
            FormTranslucentQueue.restore(queueSuspended);
        }
    }

    private static void renderActors(Minecraft mc, Camera mainCamera, float transition)
    {
        // Without a film panel or its data there is nothing to draw.
        UIFilmPanel panel = BoneHoverPickRunner.findPanel();

        if (panel == null || panel.getData() == null)
        {
            return;
        }

        CameraRenderState renderState = new CameraRenderState();

        renderState.pos = mainCamera.position();
        renderState.xRot = mainCamera.xRot();
        renderState.yRot = mainCamera.yRot();
        renderState.orientation = new org.joml.Quaternionf(mainCamera.rotation());

        // Entity submissions are gathered in collector and drawn together by the single
        // renderAllFeatures call below.
        SubmitNodeStorage collector = new SubmitNodeStorage();

        FormSammler.mitSammler(collector, () ->
        {
            for (Map.Entry<Integer, IEntity> entry : panel.getController().getEntities().entrySet())
            {
                // The entity map key is used as an index into the replay list; keys at or beyond
                // its size are skipped, so key 3 is skipped when there are 3 replays.
                if (entry.getKey() >= panel.getData().replays.getList().size())
                {
                    continue;
                }

                Replay replay = panel.getData().replays.getList().get(entry.getKey());

                if (!replay.enabled.get())
                {
                    continue;
                }

                // FilmControllerContext.instance is shared and set up again for each entity, each
                // time with a fresh PoseStack and the replay's relative flag.
                BaseFilmController.renderEntity(FilmControllerContext.instance
                    .setup(panel.getController().getEntities(), entry.getValue(), replay, renderState, new PoseStack(), collector, transition)
                    .relative(replay.relative.get()));
            }
        });

        // try-with-resources closes the dispatcher once everything is drawn.
        try (FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher(
            mc.gameRenderer.renderBuffers(),
            mc.getModelManager(),
            mc.getAtlasManager(),
            mc.font,
            mc.gameRenderer.gameRenderState()))
        {
            featureRenderDispatcher.renderAllFeatures(collector);
        }
    }

    private GameRendererPreviewPrePassLogik()
    {}
}
