package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIContext;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Skips the stencil pick of {@code UIFilmController} when nothing changed.
 *
 * <p>The pick runs when the mouse moved, Alt changed, a replay is playing,
 * the tick changed, the camera moved, the replay outline is shown, or at
 * least one second passed since the last run. Otherwise it is dropped.
 */
public final class UIFilmControllerStencilThrottleLogik {

    private UIFilmControllerStencilThrottleLogik() {}

    // Last tick + last camera hash per controller, held weakly and created lazily.

    private static volatile Map<Object, Integer> letzterTick;
    private static volatile Map<Object, Long> letzteKamera;

    /**
     * Created lazily under the class lock. The volatile field makes the published map visible.
     * Weak keys let discarded controllers be collected.
     */
    private static synchronized Map<Object, Integer> tickSpeicher() {
        Map<Object, Integer> m = letzterTick;
        if (m == null) { m = Collections.synchronizedMap(new WeakHashMap<>()); letzterTick = m; }
        return m;
    }

    /** The editor's current tick, or {@code Integer.MIN_VALUE} if unavailable. */
    private static int aktuellerTick(Object zielObjekt) {
        try {
            UIFilmController controller = (UIFilmController) zielObjekt;
            return controller.panel.getRunner().ticks;
        } catch (Throwable t) {
            // This sentinel makes the tick-change test ignore the tick.
            return Integer.MIN_VALUE;
        }
    }

    /** True while a replay is playing back. */
    private static boolean spieltAb(Object zielObjekt) {
        try {
            UIFilmController controller = (UIFilmController) zielObjekt;
            return controller.panel.getRunner().isRunning();
        } catch (Throwable t) {
            return false;
        }
    }

    /** True while the replay outline setting is on and a replay is selected. */
    private static boolean zeigtUmriss(Object zielObjekt) {
        try {
            if (!BBSSettings.editorReplayOutline.get()) return false;
            UIFilmController controller = (UIFilmController) zielObjekt;
            return controller.panel.replayEditor.getReplay() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Camera hash of the main camera. */
    private static long kameraStand() {
        // With a null target the context lookup throws and is caught, so this always takes the
        // main-camera path.
        return kameraStand(null);
    }

    /**
     * Camera hash for the throttle trigger. Prefers the camera render state
     * reached through the controller's {@code worldRenderContext}; falls back
     * to the main camera's position and rotation, or 0 if neither is readable.
     */
    private static long kameraStand(Object zielObjekt) {
        // (a) Camera from the controller's world render context.
        try {
            Field f = zielObjekt.getClass().getDeclaredField("worldRenderContext");
            f.setAccessible(true);
            Object ctx = f.get(zielObjekt);
            if (ctx != null) {
                Object levelState = ctx.getClass().getMethod("levelState").invoke(ctx);
                Object cam = levelState.getClass().getField("cameraRenderState").get(levelState);
                Matrix4f dreh = (Matrix4f) cam.getClass().getField("viewRotationMatrix").get(cam);
                Vec3 p = (Vec3) cam.getClass().getField("pos").get(cam);
                // The raw bits are combined with distinct multipliers, wrapping on overflow. Only
                // m00, m02, m20 and m22 of the rotation are included. A hash collision reads as no
                // movement.
                return Double.doubleToLongBits(p.x) * 31L
                        + Double.doubleToLongBits(p.y) * 131L
                        + Double.doubleToLongBits(p.z) * 1531L
                        + Float.floatToIntBits(dreh.m00()) * 15131L
                        + Float.floatToIntBits(dreh.m02()) * 151531L
                        + Float.floatToIntBits(dreh.m20()) * 1515131L
                        + Float.floatToIntBits(dreh.m22()) * 15151531L;
            }
        } catch (Throwable ignored) {}

        // (b) Fallback: main camera.
        try {
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 p = camera.position();
            return Double.doubleToLongBits(p.x) * 31L
                    + Double.doubleToLongBits(p.y) * 131L
                    + Double.doubleToLongBits(p.z) * 1531L
                    + Float.floatToIntBits(camera.xRot()) * 15131L
                    + Float.floatToIntBits(camera.yRot()) * 151531L;
        } catch (Throwable t) {
            // With 0 on every frame, the camera never counts as moved.
            return 0L;
        }
    }

    private static synchronized Map<Object, Long> kameraSpeicher() {
        Map<Object, Long> m = letzteKamera;
        if (m == null) { m = Collections.synchronizedMap(new WeakHashMap<>()); letzteKamera = m; }
        return m;
    }

    /**
     * Suppress the stencil pick this frame? Reads the controller's
     * {@code bbstools$lastMouseX/Y/Alt/RunMs} fields + WeakHashMaps for tick + camera.
     */
    public static boolean throttlePick(Object zielObjekt, UIContext context, boolean altPressed) {
        if (!BBSPerfConfig.ENABLE_STENCIL_PICK_THROTTLE) return false;
        if (context == null) return false;
        int mx = context.mouseX;
        int my = context.mouseY;
        // If the wall clock goes back, now - lastRunMs becomes negative and passes the under-1000
        // test, so the pick can stay skipped while nothing else changes.
        long now = System.currentTimeMillis();

        // Read the state fields stored on the controller.
        Object lastXo   = MixinBruecke.feldLesen(zielObjekt, "bbstools$lastMouseX");
        Object lastYo   = MixinBruecke.feldLesen(zielObjekt, "bbstools$lastMouseY");
        Object lastAltO = MixinBruecke.feldLesen(zielObjekt, "bbstools$lastAlt");
        Object lastRunO = MixinBruecke.feldLesen(zielObjekt, "bbstools$lastRunMs");
        // Unset fields default to MIN_VALUE, and lastRunMs defaults to 0. A controller's first
        // call therefore runs the pick.
        int     lastX     = lastXo   instanceof Integer ? (Integer) lastXo   : Integer.MIN_VALUE;
        int     lastY     = lastYo   instanceof Integer ? (Integer) lastYo   : Integer.MIN_VALUE;
        boolean lastAlt   = lastAltO instanceof Boolean  && (Boolean) lastAltO;
        long    lastRunMs = lastRunO instanceof Long     ? (Long)    lastRunO : 0L;

        boolean moved     = mx != lastX || my != lastY;
        boolean altChanged = altPressed != lastAlt;
        int     tick       = aktuellerTick(zielObjekt);
        Integer vorigerTick = tickSpeicher().get(zielObjekt);
        long    kamera     = kameraStand(zielObjekt);
        Long    vorigeKamera = kameraSpeicher().get(zielObjekt);
        // A controller seen for the first time has no stored hash and does not count as moved.
        boolean kameraBewegt = vorigeKamera != null && vorigeKamera.longValue() != kamera;

        boolean umrissSichtbar = zeigtUmriss(zielObjekt);
        boolean szeneBewegt = spieltAb(zielObjekt)
                || (tick != Integer.MIN_VALUE && vorigerTick != null && vorigerTick.intValue() != tick)
                || kameraBewegt || umrissSichtbar;
        // Count whether the camera was seen as moving or still.
        Messpunkt.zaehle(
            kameraBewegt ? "throttle.kamera-bewegt" : "throttle.kamera-still");

        // The pick is skipped only if every trigger is absent and less than a second has passed.
        // For example, with lastRunMs 10,000 it is skipped at 10,999 and runs at 11,000.
        if (!moved && !altChanged && !szeneBewegt
                && now - lastRunMs < 1000L) {
            // Steady state — drop the pick.
            Messpunkt.zaehle("throttle.gedrosselt");
            BBSPerfConfig.stencilPickSkips++;
            return true;
        }

        // Let the pick run; remember the current state.
        MixinBruecke.feldSchreiben(zielObjekt, "bbstools$lastMouseX",   mx);
        MixinBruecke.feldSchreiben(zielObjekt, "bbstools$lastMouseY",   my);
        MixinBruecke.feldSchreiben(zielObjekt, "bbstools$lastAlt",      altPressed);
        MixinBruecke.feldSchreiben(zielObjekt, "bbstools$lastRunMs",    now);
        // A MIN_VALUE tick is stored too, and it suppresses the tick test on the next call.
        tickSpeicher().put(zielObjekt, tick);
        kameraSpeicher().put(zielObjekt, kamera);
        return false;
    }
}
