/*
 * Hook bodies for the game renderer: choosing a replacement render target, applying camera bob and
 * roll, gating hand rendering, and surrounding the level pass with tracker, Iris, overlay and
 * recording work. Level begin clears the rig overlays that level end flushes, and level end also
 * records the video frame. The meaning of each boolean result differs per method.
 */
package com.norraria.blendertransform;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.clips.misc.TrackerClientClip;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.camera.controller.CameraWorkCameraController;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.Erweiterungen;
import braridor.bbs_mod.client.ExportFrameCallbacks;
import braridor.bbs_mod.client.HudSichtbarkeit;
import braridor.bbs_mod.cubic.render.RigOverlayPass;
import braridor.bbs_mod.graphics.Stapelwache;
import braridor.bbs_mod.utils.iris.IrisFrameTarget;

import net.minecraft.client.Minecraft;

/** Spiel-Renderer-Logik: Renderziel, Kopfwackeln, Kamera-Rollen, Hand- und Welt-Phasen samt Videoaufnahme. */
public final class SpielRendererLogik {
    private SpielRendererLogik() {}

    /**
     * The preview's target wins over the BBS framebuffer; null is returned when neither applies.
     */
    public static RenderTarget filmpuffer() {
        if (Erweiterungen.vorschauRendert()) {
            return Erweiterungen.vorschau.ziel();
        }

        return BBSRendering.canReplaceFramebuffer() && BBSRendering.getFramebuffer() != null
            ? BBSRendering.getFramebuffer()
            : null;
    }

    /**
     * Returns false only when no camera controller is current; with one current it returns true
     * even when the bob is not applied because the hand is hidden.
     */
    public static boolean kopfwackeln(PoseStack matrizen) {
        if (BBSModClient.getCameraController().getCurrent() == null) {
            return false;
        }

        if (TrackerClientClip.shouldRenderHand()) {
            TrackerClientClip.applyBob(
                    matrizen,
                    Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)
            );
        }

        return true;
    }

    /**
     * Preview rendering applies the preview roll and ignores the camera controller; otherwise roll
     * needs a current controller and must be outside the Iris shadow pass.
     */
    public static boolean trefferneigung(PoseStack matrizen) {
        if (Erweiterungen.vorschauRendert()) {
            matrizen.mulPose(Axis.ZP.rotationDegrees(Erweiterungen.vorschau.rollen()));
            return true;
        }

        CameraController regler = BBSModClient.getCameraController();
        if (regler.getCurrent() == null || BBSRendering.isIrisShadowPass()) {
            return false;
        }

        matrizen.mulPose(Axis.ZP.rotationDegrees(regler.getRoll()));
        return true;
    }

    /**
     * Returns true only for a camera-work controller while the tracker hides the hand; when the
     * hand is shown, hand rendering begins and false is returned, the same result as for other
     * controllers.
     */
    public static boolean handAnfang() {
        ICameraController aktuell = BBSModClient.getCameraController().getCurrent();
        if (!(aktuell instanceof CameraWorkCameraController)) {
            return false;
        }

        if (TrackerClientClip.shouldRenderHand()) {
            TrackerClientClip.beginHandRendering();
            return false;
        }

        return true;
    }

    public static void handEnde() {
        TrackerClientClip.endHandRendering();
    }

    public static void weltAnfang() {
        RigOverlayPass.clear();

        if (BBSModClient.getCameraController().getCurrent() != null) {
            TrackerClientClip.beginLevelRendering();
        }

        BBSRendering.onWorldRenderBegin();

        if (BBSRendering.isIrisShadersEnabled()) {
            IrisFrameTarget.sync();
        }

        Stapelwache.abschnitt("level:begin");
    }

    public static void weltEnde() {
        RigOverlayPass.flush();

        TrackerClientClip.endLevelRendering();

        // A frame is captured only while recording and while BBS rendering is allowed; sound is
        // captured before the video frame.
        if (BBSModClient.getVideoRecorder().isRecording() && BBSRendering.canRender) {
            BBSModClient.getMinecraftSoundCapture().captureFrame();
            BBSModClient.getVideoRecorder().recordFrame();
        }

        BBSRendering.onWorldRenderEnd();

        ExportFrameCallbacks.completeFrame();

        Stapelwache.abschnitt("level:ende");
    }

    /**
     * The before-screen step runs only when the HUD is hidden and no camera controller is current.
     */
    public static void vorDemBildschirm() {
        if (!HudSichtbarkeit.istVersteckt()) {
            return;
        }

        if (BBSModClient.getCameraController().getCurrent() != null) {
            return;
        }

        BBSRendering.onRenderBeforeScreen();
    }
}
