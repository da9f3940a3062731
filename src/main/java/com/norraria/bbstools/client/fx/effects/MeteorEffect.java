package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Meteor-fall lifecycle. Drives the {@link BBSFxState#meteorPos} trajectory
 * and calls {@link NukeEffect#trigger(float, float, float)} at the impact
 * point when the meteor lands.
 * <p>
 * Phases:
 *   - {@code FLYING}   (50 ticks): position lerps from the sky to the impact
 *                                  point, intensity ramps 0.3→0.9.
 *   - Handoff: at the end, meteorIntensity → 0, NukeEffect.trigger(impact).
 * <p>
 * Camera-shake: a light rumble builds over the final 20 ticks of the descent.
 */
public final class MeteorEffect
{
    private static final int TICKS_FLIGHT = 50;

    /** Spawn height above the impact point. */
    private static final float SPAWN_HEIGHT = 220.0F;

    /** Horizontal offset at spawn — gives the descent a diagonal path. */
    private static final float SPAWN_HORIZONTAL = 180.0F;

    private static int tick = 0;
    private static boolean active = false;
    private static boolean registered = false;

    private static final Vector3f spawn = new Vector3f();
    private static final Vector3f impact = new Vector3f();

    private MeteorEffect()
    {}

    public static synchronized void register()
    {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-meteor").event("register").emit();
    }

    /**
     * Triggers the meteor at world coords. Kicks off the flight; the nuke
     * fires at the end. Glue:
     * {@code MeteorEffect.trigger(pos.x, pos.y, pos.z)}.
     */
    public static void trigger(float x, float y, float z)
    {
        impact.set(x, y, z);
        // Spawn is the impact point offset by (+180, +220, +90).
        spawn.set(x + SPAWN_HORIZONTAL, y + SPAWN_HEIGHT, z + SPAWN_HORIZONTAL * 0.5F);
        // Publishes a copy, so the next trigger's spawn.set does not move a position already
        // handed out.
        BBSFxState.meteorPos = new Vector3f(spawn);
        BBSFxState.meteorIntensity = 0.3F;
        // Re-triggering mid-flight restarts from the new spawn and drops the earlier pending
        // impact.
        tick = 0;
        active = true;

        BBSDiag.feature("fx-meteor").event("trigger")
            .field("impact", "(" + x + "," + y + "," + z + ")")
            .field("spawn", "(" + spawn.x + "," + spawn.y + "," + spawn.z + ")")
            .emit();
    }

    /** Abort the meteor before impact. No explosion is fired. */
    public static void cancel()
    {
        active = false;
        BBSFxState.meteorIntensity = 0.0F;
        BBSDiag.feature("fx-meteor").event("cancel").emit();
    }

    /* --------------------------------------------------------------- tick */

    private static void tick()
    {
        if (!active) return;
        tick += 1;

        if (tick <= TICKS_FLIGHT)
        {
            /* linear flight from spawn to impact; intensity grows quadratic */
            float t = (float) tick / (float) TICKS_FLIGHT;
            // At tick 50, t is 1 and the position equals the impact point.
            float x = spawn.x + (impact.x - spawn.x) * t;
            float y = spawn.y + (impact.y - spawn.y) * t;
            float z = spawn.z + (impact.z - spawn.z) * t;
            BBSFxState.meteorPos = new Vector3f(x, y, z);
            // Starts just above 0.3 on tick 1. Tick 25 gives 0.45 and tick 50 gives 0.9.
            BBSFxState.meteorIntensity = 0.3F + 0.6F * t * t;

            /* pre-impact rumble, covering the last 20 ticks of descent */
            if (t > 0.6F && tick % 4 == 0)
            {
                // (t - 0.6) * 2.5 maps t 0.6..1.0 onto 0..1. Pulses fall on ticks 32, 36 .. 48;
                // the last adds 0.27.
                CameraShakeManager.addShake(0.3F * (t - 0.6F) * 2.5F);
            }
        }
        else
        {
            /* impact — fire the nuke at the impact point */
            BBSFxState.meteorIntensity = 0.0F;
            // Runs on tick 51, one tick after the meteor reaches the point. This only arms
            // NukeEffect; it animates only if NukeEffect.register() has run.
            NukeEffect.trigger(impact.x, impact.y, impact.z);
            // A cancel() before tick 51 stops ticking before this branch, so no nuke fires.
            active = false;
            BBSDiag.feature("fx-meteor").event("impact")
                .field("at", "(" + impact.x + "," + impact.y + "," + impact.z + ")")
                .emit();
        }

        // Logs ticks 10..50. The impact tick is excluded because active is already false.
        if (tick % 10 == 0 && active)
        {
            BBSDiag.feature("fx-meteor").event("tick")
                .field("t", tick)
                .field("intensity", BBSFxState.meteorIntensity)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }
}
