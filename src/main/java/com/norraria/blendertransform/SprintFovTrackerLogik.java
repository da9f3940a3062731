/*
 * Computes a sprint FOV for camera tracking. A manual sprint gives a fixed 1.3 times the base;
 * otherwise a factor eases toward 1.15 while the entity held by a tracker clip sprints. The
 * upstream clip field and the IEntity method are looked up by reflection on the first call and
 * cached, while the fork clip's fields are optional. The factor steps 15% of the way to its target
 * once per world tick, and frames within a tick interpolate by tickDelta. Null means leave the FOV
 * as is, and one shared counter throttles the diagnostic logs.
 */
package com.norraria.blendertransform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

public final class SprintFovTrackerLogik {

    private static Field upstreamCurrentEntity;
    private static Field forkCurrentEntity;
    private static Field forkLevelRendering;
    private static Method isSprintingMethod;

    /**
     * Set only after every required lookup succeeds; if one throws, the call returns null and the
     * next call probes again.
     */
    private static boolean probed = false;
    /**
     * One counter shared by the manual, probe, write and error logs, so each log's period counts
     * calls from all of these paths.
     */
    private static int logCount = 0;

    private SprintFovTrackerLogik() {}

    private static float factor = 1.0F;
    private static float lastFactor = 1.0F;
    private static long lastFrame = Long.MIN_VALUE;

    /**
     * Scales the FOV by a sprint factor that ramps toward 1.15 while the tracked
     * entity sprints and back to 1.0 otherwise. Returns null when nothing
     * should be changed.
     */
    public static Double apply(boolean manualSprint, Minecraft mc, float tickDelta, double baseFov) {
        try {
            // World tick used to step the ramp once per tick; 0 without a level.
            long worldTime = (mc != null && mc.level != null) ? mc.level.getGameTime() : 0L;

            if (!probed) {
                Class<?> upstream = Class.forName("braridor.bbs_mod.camera.clips.misc.TrackerClientClip");
                upstreamCurrentEntity = upstream.getDeclaredField("currentEntity");
                try {
                    Class<?> fork = Class.forName("com.norraria.bbstools.client.tracker.BBSToolsTrackerClientClip");
                    forkCurrentEntity = fork.getDeclaredField("currentEntity");
                    forkLevelRendering = fork.getDeclaredField("levelRenderingActive");
                    forkLevelRendering.setAccessible(true);
                } catch (Throwable ignored) {}
                Class<?> ient = Class.forName("braridor.bbs_mod.forms.entities.IEntity");
                isSprintingMethod = ient.getMethod("isSprinting");
                probed = true;
                LoggerFactory.getLogger("bbstools/sprint-fov-tracker").info(
                    "[BBSDIAG/sprint-fov] event=probe-ok upstream-field={} fork-field={}",
                    upstreamCurrentEntity != null, forkCurrentEntity != null);
            }

            // Manual sprint: fixed 1.3 × base.
            if (manualSprint) {
                double newFovManual = baseFov * 1.3;
                if (logCount++ % 60 == 0) {
                    LoggerFactory.getLogger("bbstools/sprint-fov-tracker").info(
                        "[BBSDIAG/sprint-fov] event=manual-write base={} newFov={} verify={}",
                        baseFov, newFovManual, newFovManual);
                }
                return newFovManual;
            }

            // When the fork's level-rendering flag exists, only act while it is set.
            if (forkLevelRendering != null) {
                // Read as a static field; a missing flag value or a non-Boolean value counts as
                // not rendering and returns null.
                Object lvl = forkLevelRendering.get(null);
                if (!(lvl instanceof Boolean) || !(Boolean) lvl) {
                    return null;
                }
            }

            // Probe both upstream + fork tracker clips for active entity + sprint state.
            Object currentEntity = null;
            // The fork clip's entity wins; the upstream clip is read only when the fork field is
            // absent or holds null.
            if (forkCurrentEntity != null) currentEntity = forkCurrentEntity.get(null);
            if (currentEntity == null && upstreamCurrentEntity != null) {
                currentEntity = upstreamCurrentEntity.get(null);
            }
            boolean entitySprinting = false;
            if (currentEntity != null) {
                // An entity that is not an IEntity makes invoke throw, and the catch below then
                // returns null.
                entitySprinting = (Boolean) isSprintingMethod.invoke(currentEntity);
            }

            // Step the factor once per world tick; frames within the same tick interpolate.
            if (worldTime != lastFrame) {
                lastFrame = worldTime;
                lastFactor = factor;
                float target = entitySprinting ? 1.15F : 1.0F;
                // Step toward 1.15 from 1.0: 1.0225, then 1.041625, and so on, approaching the
                // target without overshooting it.
                factor = factor + (target - factor) * 0.15F;
            }

            float smoothed = lastFactor + (factor - lastFactor) * tickDelta;

            if (logCount++ % 60 == 0) {
                String entityCls = currentEntity == null ? "null" : currentEntity.getClass().getName();
                LoggerFactory.getLogger("bbstools/sprint-fov-tracker").info(
                    "[BBSDIAG/sprint-fov] event=probe entitySprinting={} entityCls={} factor={} smoothed={} baseFov={}",
                    entitySprinting, entityCls, factor, smoothed, baseFov);
            }
            // Below a 0.001 deviation the factor counts as at rest, so no FOV is written.
            if (Math.abs(smoothed - 1.0F) < 0.001F) {
                // Factor at rest: leave the FOV unchanged.
                return null;
            }
            double newFov = baseFov * smoothed;
            // logCount was already incremented at the probe log, so this fires on the same calls
            // as that log, when the pre-increment value was a multiple of 60.
            if (logCount % 60 == 1) {
                LoggerFactory.getLogger("bbstools/sprint-fov-tracker").info(
                    "[BBSDIAG/sprint-fov] event=write base={} smoothed={} newFov={} verify={}",
                    baseFov, smoothed, newFov, newFov);
            }
            return newFov;
        } catch (Throwable t) {
            // Errors log at most once per 600 counter values, which keeps a failure repeated every
            // frame from flooding the log.
            if (logCount++ % 600 == 0) {
                LoggerFactory.getLogger("bbstools/sprint-fov-tracker").warn(
                    "[BBSDIAG/sprint-fov] event=error msg={}", t.toString());
            }
            return null;
        }
    }
}
