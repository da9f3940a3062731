/*
 * Holds the bodies of world-render hooks. renderAnfang opens the frame's translucent queue and
 * renderEnde flushes it, so the two must run as a pair in each frame. The other methods write
 * labelled counters through Messpunkt, hand the camera's projection and view rotation to
 * BBSRendering's static state, or resize BBSRendering's extra framebuffers.
 */
package com.norraria.blendertransform;

import com.mojang.blaze3d.pipeline.RenderTarget;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.forms.FormTranslucentQueue;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Pufferprobe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * Logik der WorldRenderer-Mixin-Methoden.
 */
public final class WeltRendererLogik {
    private WeltRendererLogik() {}

    /** Himmelprobe: ist das Hauptziel das BBS-FBO? */
    public static void himmelspass() {
        RenderTarget ziel = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        RenderTarget bbs = BBSRendering.getFramebuffer();
        // The label records whether the main render target is the same object as BBSRendering's
        // framebuffer, along with its size.
        Messpunkt.zaehle("sky.pass", "canReplace=" + BBSRendering.canReplaceFramebuffer()
                + " | renderingWorld=" + BBSRendering.renderingWorld
                + " | zielIstBBS=" + (ziel == bbs)
                + " | ziel=" + (ziel == null ? "null" : ziel.width + "x" + ziel.height));
    }

    /** Render-Beginn: Transparenz-Warteschlange für diesen Frame starten. */
    public static void renderAnfang() {
        FormTranslucentQueue.begin();
    }

    /** Render-Ende: aufgeschobene Transparenz zeichnen, dann das Hauptziel proben. */
    public static void renderEnde() {
        FormTranslucentQueue.flush();
        RenderTarget haupt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The probe label gets the suffix "(BBS)" or "(vanilla)", depending on whether the main
        // target is BBSRendering's framebuffer.
        Pufferprobe.vielleichtLesen(haupt, "hauptziel"
                + (haupt == BBSRendering.getFramebuffer() ? "(BBS)" : "(vanilla)"));
    }

    /** Messpunkte setzen, dann Projektion und Sichtrotation der Kamera an BBSRendering übergeben. */
    public static void projektionStempeln(Object zuteiler, Object takt, boolean bloecke, CameraRenderState kamera,
            Matrix4fc sichtrotation, Object nebel, Vector4f nebelFarbe, boolean himmel) {
        // If there is no fog colour, the text "null" is logged instead of the four components
        // x,y,z,w.
        final String nebelTeil = (nebelFarbe == null)
                ? "null" : nebelFarbe.x + "," + nebelFarbe.y + "," + nebelFarbe.z + "," + nebelFarbe.w;
        // The counter key includes the himmel flag, so sky and non-sky passes are counted
        // separately.
        Messpunkt.zaehle("welt.himmel-" + himmel, "nebelfarbe=" + nebelTeil
                + " | nebelpuffer=" + (nebel != null)
                + " | bloecke=" + bloecke + " | sichtrotation="
                + (sichtrotation == null ? "null" : String.valueOf(sichtrotation.m00())));
        // This compares the passed view-rotation matrix with the one held in the camera state, to
        // show whether both sources agree.
        Messpunkt.zaehle("projektion.paar",
                "sichtrotation=" + (sichtrotation == null ? "null" : sichtrotation.m00() + "/" + sichtrotation.m11())
                        + " | projektion=" + (kamera != null && kamera.projectionMatrix != null ? kamera.projectionMatrix.m00() + "/" + kamera.projectionMatrix.m11() : "null")
                        + " | sichtrotationGleich=" + (sichtrotation != null && kamera != null && sichtrotation.equals(kamera.viewRotationMatrix)));

        // The logging above accepts a null kamera, but these two calls dereference it, so kamera
        // must be non-null.
        BBSRendering.zeichenProjektionStempeln(kamera.projectionMatrix);
        // The rotation is taken from the camera state, not from the sichtrotation parameter.
        BBSRendering.camera.set(kamera.viewRotationMatrix);
    }

    /** Zusatz-Framebuffer mitskalieren, sobald ein Umrisspuffer existiert. */
    public static void groesseGeaendert(Object umrissPuffer) {
        // A resize is skipped while no outline buffer exists.
        if (umrissPuffer == null) return;
        BBSRendering.resizeExtraFramebuffers();
    }
}
