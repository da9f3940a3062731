package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Crystal-detonation lifecycle, driven by a Fabric {@link ClientTickEvents}
 * END_CLIENT_TICK loop with its state in {@link #tick} and {@link #active}.
 * <p>
 * Shockwave timeline — intensity ramps 0→1 over ticks 1..60, holds at 1.0
 * until tick 180, then ramps back to 0 by tick 240. Radius follows the
 * same curve up to {@link #MAX_RADIUS}. The camera-shake manager gets a
 * small nudge every few ticks during the ramp-up and sustain.
 */
public final class CrystalEffect
{
    /** Peak radius. */
    private static final float MAX_RADIUS = 50.0F;

    /** Ramp-up length, in ticks. */
    private static final int TICKS_GROW = 60;

    /** Tick at which the full-intensity hold ends. */
    private static final int TICKS_SUSTAIN = 180;

    /** Tick at which the effect ends. */
    private static final int TICKS_END = 240;

    private static int tick = 0;
    private static boolean active = false;
    private static boolean registered = false;

    private CrystalEffect()
    {}

    public static synchronized void register()
    {
        // The single registration keeps tick() at one step per client tick.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-crystal").event("register").emit();
    }

    /** Triggers the crystal shockwave at world coords. Glue: {@code CrystalEffect.trigger(pos.x, pos.y, pos.z)}. */
    public static void trigger(float x, float y, float z)
    {
        // Re-triggering mid-effect restarts at tick 0 with zero radius and intensity.
        BBSFxState.crystalPos = new Vector3f(x, y, z);
        BBSFxState.crystalRadius = 0.0F;
        BBSFxState.crystalIntensity = 0.0F;
        tick = 0;
        active = true;
        // This kick-off shake lands before the first tick runs.
        CameraShakeManager.addShake(1.0F);
        BBSDiag.feature("fx-crystal").event("trigger")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    /** Aborts cleanly — radius and intensity to 0. */
    public static void cancel()
    {
        active = false;
        BBSFxState.crystalRadius = 0.0F;
        BBSFxState.crystalIntensity = 0.0F;
        BBSDiag.feature("fx-crystal").event("cancel").emit();
    }

    private static void tick()
    {
        if (!active) return;
        tick += 1;

        if (tick <= TICKS_GROW)
        {
            float t = (float) tick / (float) TICKS_GROW;
            // Radius and intensity move together. Tick 30 gives radius 25 and intensity 0.5; tick
            // 60 gives 50 and 1.0.
            BBSFxState.crystalRadius = MAX_RADIUS * t;
            BBSFxState.crystalIntensity = t;

            // Twelve 0.3 pulses, on ticks 5, 10 .. 60.
            if (tick % 5 == 0)
            {
                CameraShakeManager.addShake(0.3F);
            }
        }
        else if (tick <= TICKS_SUSTAIN)
        {
            BBSFxState.crystalRadius = MAX_RADIUS;
            BBSFxState.crystalIntensity = 1.0F;

            // Fires on ticks 64, 80 .. 176. The fade-out adds no shake.
            if (tick % 16 == 0)
            {
                CameraShakeManager.addShake(0.4F);
            }
        }
        else if (tick <= TICKS_END)
        {
            // Tick 210 gives t = 0.5, radius 25 and intensity 0.5. Tick 240 reaches zero.
            float t = (float) (tick - TICKS_SUSTAIN) / (float) (TICKS_END - TICKS_SUSTAIN);
            BBSFxState.crystalRadius = MAX_RADIUS * (1.0F - t);
            BBSFxState.crystalIntensity = 1.0F - t;
        }
        else
        {
            // Runs on tick 241. Both values are already zero from tick 240.
            active = false;
            BBSFxState.crystalRadius = 0.0F;
            BBSFxState.crystalIntensity = 0.0F;
            BBSDiag.feature("fx-crystal").event("done").emit();
        }

        // The active check limits the log to ticks 20..240.
        if (tick % 20 == 0 && active)
        {
            BBSDiag.feature("fx-crystal").event("tick")
                .field("t", tick)
                .field("r", BBSFxState.crystalRadius)
                .field("i", BBSFxState.crystalIntensity)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }
}
