/*
 * Computes an editor-mode sprint FOV by scaling a base FOV with a factor that eases toward the
 * local player's own FOV modifier while sprinting and back to 1.0 otherwise. The factor lives in
 * static fields shared across calls. It steps halfway toward its target once per world tick, and
 * each frame interpolates between the previous and current step by the partial tick. A null result
 * tells the caller to keep its own FOV.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.client.BBSRendering;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SprintFovLogik {

    private SprintFovLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/editor-mode/sprint-fov");

    /**
     * sprintFov is the factor after the latest tick step and lastSprintFov is the one before it;
     * 1.0 means no scaling.
     */
    private static float sprintFov = 1.0F;
    private static float lastSprintFov = 1.0F;
    /**
     * Starts at Long.MIN_VALUE so that the first call with a real game time steps the ramp.
     */
    private static long lastFrame = Long.MIN_VALUE;
    private static boolean loggedFirstApply = false;

    public static Double apply(Minecraft mc, boolean changingFov, float tickDelta, double baseFov) {
        try {
            if (!changingFov) return null;
            if (mc == null) return null;
            // Custom-size renders are left untouched.
            try {
                if (BBSRendering.isCustomSize()) return null;
            } catch (Throwable ignored) {}

            LocalPlayer player = mc.player;
            if (player == null) return null;

            boolean isSprinting = player.isSprinting();
            float fovMultiplier = player
                    .getFieldOfViewModifier(true, (float) mc.options.fovEffectScale().get().doubleValue());

            // Without a level the time stays at 0, so the ramp steps once and then holds until a
            // level exists.
            long worldTime = mc.level == null ? 0L : mc.level.getGameTime();

            // Early exit: nothing to do when not sprinting AND we're already at rest.
            boolean factorAlreadyAtRest =
                Math.abs(sprintFov - 1.0F) < 0.001F && Math.abs(lastSprintFov - 1.0F) < 0.001F;
            // Checking both fields keeps an unfinished ramp-down running after sprint stops, until
            // both values settle at 1.0.
            if (!isSprinting && factorAlreadyAtRest) {
                return null;
            }

            // Ramp toward the player's own FOV modifier while sprinting, once per world tick.
            float target = isSprinting ? fovMultiplier : 1.0F;
            if (worldTime != lastFrame) {
                lastFrame = worldTime;
                lastSprintFov = sprintFov;
                // Moves halfway to the target each tick: toward 1.1 from 1.0 it gives 1.05, then
                // 1.075, then 1.0875.
                sprintFov = sprintFov + (target - sprintFov) * 0.5F;
            }

            // Blends the last two tick values by tickDelta: between 1.0 and 1.05, a tickDelta of
            // 0.5 gives 1.025.
            float smoothed = lastSprintFov + (sprintFov - lastSprintFov) * tickDelta;
            if (Math.abs(smoothed - 1.0F) < 0.0001F) {
                return null;
            }

            double next = baseFov * smoothed;
            if (!loggedFirstApply) {
                loggedFirstApply = true;
                LOG.info("Sprint FOV multiplier ENGAGED in editor mode (target={}, smoothed={}, prev={}, next={})",
                        target, smoothed, baseFov, next);
            }
            return next;
        } catch (Throwable t) {
            // Any failure, including one from the game objects, yields null so the caller's FOV is
            // used unchanged.
            LOG.debug("sprint-fov mixin failed: {}", t.toString());
            return null;
        }
    }
}
