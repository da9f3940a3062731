package com.norraria.blendertransform;

import java.lang.reflect.Field;

/**
 * Sprint-FOV ramp for {@code TrackerClientClip}, driven by the given sprint
 * state instead of the local player's.
 *
 * <p>Once per tick the static {@code sprintFovFactor} moves halfway toward
 * its target (1.15 while sprinting, 1.0 otherwise); the previous value goes
 * to {@code lastSprintFovFactor} and the sprint state to {@code isSprinting}.
 */
public final class TrackerSprintRampLogik {

    private TrackerSprintRampLogik() {}

    /**
     * Runs one step of the ramp with the target driven by {@code entitySprinting}.
     *
     * @param entitySprinting
     *            whether the tracked entity is sprinting.
     * @param tick
     *            the current tick, compared against {@code lastFovTick} so the
     *            ramp steps only once per tick.
     * @return {@code true} if the override path ran; {@code false} if vanilla
     *         should proceed.
     */
    public static boolean vanillaRamp(boolean entitySprinting, int tick) {
        try {
            // Nothing is cached, so the class and fields are looked up on every call.
            Class<?> cls = Class.forName("braridor.bbs_mod.camera.clips.misc.TrackerClientClip");
            Field lastTickField = cls.getDeclaredField("lastFovTick");
            lastTickField.setAccessible(true);
            int lastTick = lastTickField.getInt(null);
            // Returning true without stepping keeps the original method from stepping again within
            // the same tick.
            if (tick == lastTick) return true;  // already stepped this tick
            // The tick is recorded before the factor fields are touched. If a later lookup throws,
            // the tick stays marked even though false is returned.
            lastTickField.setInt(null, tick);

            Field factorF = cls.getDeclaredField("sprintFovFactor");
            Field lastFactorF = cls.getDeclaredField("lastSprintFovFactor");
            Field isSprintingF = cls.getDeclaredField("isSprinting");
            factorF.setAccessible(true);
            lastFactorF.setAccessible(true);
            isSprintingF.setAccessible(true);

            float currentFactor = factorF.getFloat(null);
            lastFactorF.setFloat(null, currentFactor);
            isSprintingF.setBoolean(null, entitySprinting);

            float target = entitySprinting ? 1.15F : 1.0F;
            // Each tick closes half the gap. From 1.0 toward 1.15 this gives 1.075, then 1.1125.
            float newFactor = currentFactor + (target - currentFactor) * 0.5F;
            factorF.setFloat(null, newFactor);
            return true;
        } catch (Throwable t) {
            // Reflection failed: let the original method run.
            return false;
        }
    }
}
