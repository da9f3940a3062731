package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Anti-matter vortex lifecycle, driven by a ClientTickEvents END_CLIENT_TICK loop.
 * <p>
 * Phases:
 *  - {@code IMPLODE}   (ticks 1..100):   intensity rises cubic 0→1; camera shake
 *                                         builds with t^2.
 *  - {@code SUSTAIN}   (ticks 101..160): intensity holds 1.0 with a steady shake.
 *  - {@code DISSOLVE}  (ticks 161..200): intensity falls 1→0 (1 - t^2) with a
 *                                         falling shake.
 *  - END: intensity 0, active=false, event("done").
 *
 * The effect writes {@link BBSFxState#antimatterPos}/{@link BBSFxState#antimatterIntensity}.
 * trigger(x, y, z) starts it; cancel() aborts cleanly.
 */
public final class AntimatterEffect
{
    private static final int TICKS_IMPLODE  = 100;
    private static final int TICKS_COLLAPSE = 160;
    private static final int TICKS_FADE_OUT = 200;

    private static int tick = 0;
    private static boolean active = false;
    private static boolean registered = false;

    private static final Vector3f anchor = new Vector3f();

    private AntimatterEffect()
    {}

    /**
     * Registers the END_CLIENT_TICK callback exactly once (re-register guard).
     */
    public static synchronized void register()
    {
        // The guard keeps one callback. A second registration would run tick() twice per client
        // tick and play the timeline at double speed.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-antimatter").event("register").emit();
    }

    /**
     * Entry point. Resets the timeline and arms the effect.
     * Glue: {@code AntimatterEffect.trigger(pos.x, pos.y, pos.z)}.
     */
    public static void trigger(float x, float y, float z)
    {
        anchor.set(x, y, z);
        // Publishes a copy, so the next trigger's anchor.set does not move a position already
        // handed out.
        BBSFxState.antimatterPos = new Vector3f(anchor);
        BBSFxState.antimatterIntensity = 0.0F;
        // Re-triggering mid-effect restarts at IMPLODE. cancel() leaves tick alone; only trigger()
        // zeroes it.
        tick = 0;
        active = true;

        BBSDiag.feature("fx-antimatter").event("trigger")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    /** Abort the effect cleanly: zero the intensity, stop the timer. */
    public static void cancel()
    {
        active = false;
        BBSFxState.antimatterIntensity = 0.0F;
        BBSDiag.feature("fx-antimatter").event("cancel").emit();
    }

    /* --------------------------------------------------------------- tick */

    private static void tick()
    {
        if (!active) return;
        tick += 1;

        if (tick <= TICKS_IMPLODE)
        {
            /* IMPLODE: cubic rise */
            float t = (float) tick / (float) TICKS_IMPLODE;
            // Tick 50 gives 0.125. Tick 100 gives exactly 1.0, so SUSTAIN starts without a jump.
            BBSFxState.antimatterIntensity = t * t * t;

            if (tick % 4 == 0)
            {
                // Fires on ticks 4, 8 .. 100, growing from about 0.30 to 1.1.
                CameraShakeManager.addShake(0.3F + 0.8F * t * t);
            }
        }
        else if (tick <= TICKS_COLLAPSE)
        {
            /* SUSTAIN: hold at full intensity */
            BBSFxState.antimatterIntensity = 1.0F;

            if (tick % 2 == 0)
            {
                CameraShakeManager.addShake(0.7F);
            }
        }
        else if (tick <= TICKS_FADE_OUT)
        {
            /* DISSOLVE: quadratic fall back to zero */
            float t = (tick - TICKS_COLLAPSE) / (float) (TICKS_FADE_OUT - TICKS_COLLAPSE);
            // Tick 161 gives 0.999, tick 180 gives 0.75 and tick 200 gives 0, so intensity is
            // already zero before END.
            float ease = 1.0F - t * t;
            BBSFxState.antimatterIntensity = ease;

            if (tick % 6 == 0)
            {
                // Fires on ticks 162, 168 .. 198; tick 180 adds 0.3.
                CameraShakeManager.addShake(0.4F * ease);
            }
        }
        else
        {
            /* END */
            BBSFxState.antimatterIntensity = 0.0F;
            // END runs on tick 201.
            active = false;
            BBSDiag.feature("fx-antimatter").event("done")
                .field("pos", "(" + anchor.x + "," + anchor.y + "," + anchor.z + ")")
                .emit();
        }

        // The active check limits the log to ticks 20..200.
        if (tick % 20 == 0 && active)
        {
            BBSDiag.feature("fx-antimatter").event("tick")
                .field("t", tick)
                .field("i", BBSFxState.antimatterIntensity)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }
}
