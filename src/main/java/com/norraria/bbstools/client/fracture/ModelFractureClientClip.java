package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import java.util.Set;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side fracture action clip. On {@code applyClientAction(...)} it
 * dispatches on {@code triggerMode}: "on_collision" and "on_velocity_drop"
 * start a watcher, anything else fractures the actor immediately.
 */
public class ModelFractureClientClip extends ModelFractureActionClip
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/clip");

    public ModelFractureClientClip()
    {
        super();
        LOG.debug("[FRACTURE-DIAG] ModelFractureClientClip constructed (instance={}, isClient={})",
            System.identityHashCode(this), isClient());
    }

    @Override
    protected void applyClientAction(IEntity entity, Film film, Replay replay, int tick)
    {
        LOG.debug("[FRACTURE-DIAG] applyClientAction FIRED at tick {} — entity={}, replay={}, mode={}",
            tick,
            entity == null ? "NULL" : entity.getClass().getSimpleName(),
            replay == null ? "NULL" : "ok",
            triggerMode.get());

        // Nothing can be fractured without both the actor and its replay keyframes.
        if (entity == null || replay == null)
        {
            LOG.warn("[FRACTURE-DIAG] applyClientAction aborted — entity or replay is null");
            return;
        }

        if (!FracturePhysicsBridge.isAvailable())
        {
            LOG.warn("[FRACTURE-DIAG] applyClientAction aborted — FracturePhysicsBridge not available");
            return;
        }

        // Dispatch based on trigger mode.
        String mode = triggerMode.get();
        // A null mode is treated as manual. Any unknown string also falls to the default branch
        // and fractures immediately.
        if (mode == null) mode = "manual";

        switch (mode)
        {
            case "on_collision" ->
            {
                CollisionWatcher.startWatching(this, entity, replay, tick);
                LOG.debug("[FRACTURE-DIAG] Collision-driven fracture watcher started at tick {}", tick);
            }
            case "on_velocity_drop" ->
            {
                VelocityDropWatcher.startWatching(this, entity, replay, tick);
                LOG.debug("[FRACTURE-DIAG] Velocity-drop fracture watcher started at tick {}", tick);
            }
            default ->
            {
                // "manual", and fallback for unknown modes.
                LOG.debug("[FRACTURE-DIAG] Manual fracture starting at tick {}", tick);
                this.fractureWholeModel(entity, replay, tick);
            }
        }
    }

    /**
     * Spawn bone-bodies for the actor's bones (optionally limited to the
     * configured fracture group) and register them with
     * {@link FractureRegistry}.
     */
    private void fractureWholeModel(IEntity actor, Replay replay, int tick)
    {
        double actorX = replay.keyframes.x.interpolate(tick).doubleValue();
        double actorY = replay.keyframes.y.interpolate(tick).doubleValue();
        double actorZ = replay.keyframes.z.interpolate(tick).doubleValue();
        LOG.debug("[FRACTURE-DIAG] fractureWholeModel: actor pos=({}, {}, {}), groupName='{}'",
            actorX, actorY, actorZ, groupName.get());

        // Compute actor's per-tick velocity (finite difference) for inheritance.
        Vector3f actorVel = null;
        // When inheritance is off, actorVel stays null and is passed to the spawner as null.
        if (inheritVelocity.get())
        {
            actorVel = computeActorVelocity(replay, tick);
            LOG.debug("[FRACTURE-DIAG] inherited velocity = ({}, {}, {})",
                actorVel.x, actorVel.y, actorVel.z);
        }

        // Group filter — if set, only spawn the listed bones.
        Set<String> allowedBones = resolveAllowedBones(actor, groupName.get());
        LOG.debug("[FRACTURE-DIAG] allowedBones = {}",
            allowedBones == null ? "ALL" : allowedBones.toString());

        // The lifetime is given in seconds and converted at 20 ticks per second. Example: 3
        // becomes 60 ticks.
        int lifetimeTicks = lifetime.get() * 20;
        FractureSpawner.Result result = FractureSpawner.fracture(
            actor,
            actorX, actorY, actorZ,
            actorVel,
            forceJitter.get(),
            allowedBones,
            tick,
            lifetimeTicks,
            this
        );

        LOG.debug("[FRACTURE-DIAG] FractureSpawner returned {} bone-bodies",
            result.spawnedBodies.size());

        // When no bodies were spawned, the registry is skipped, so the actor is left intact.
        if (result.isEmpty())
        {
            LOG.warn("[FRACTURE-DIAG] Fracture spawn produced 0 bodies — actor unchanged. "
                + "Check earlier log lines for [FRACTURE-DIAG] from BoneMeshExtractor / FractureSpawner.");
            return;
        }

        FractureRegistry.register(actor, result.spawnedBodies, tick, lifetimeTicks);
        LOG.debug("[FRACTURE-DIAG] Fracture committed: {} bone-bodies tracked",
            result.spawnedBodies.size());
    }

    /**
     * Estimate the actor's world velocity by differencing keyframes at
     * the current and prior tick. Falls back to zero if either lookup
     * throws.
     */
    private static Vector3f computeActorVelocity(Replay replay, int tick)
    {
        try
        {
            // At tick 0 the previous tick clamps to 0 as well, which gives zero velocity. The
            // result is in blocks per tick.
            int prevTick = Math.max(0, tick - 1);
            double dx = replay.keyframes.x.interpolate(tick).doubleValue()
                - replay.keyframes.x.interpolate(prevTick).doubleValue();
            double dy = replay.keyframes.y.interpolate(tick).doubleValue()
                - replay.keyframes.y.interpolate(prevTick).doubleValue();
            double dz = replay.keyframes.z.interpolate(tick).doubleValue()
                - replay.keyframes.z.interpolate(prevTick).doubleValue();
            return new Vector3f((float) dx, (float) dy, (float) dz);
        }
        catch (Throwable t)
        {
            return new Vector3f(0, 0, 0);
        }
    }

    /**
     * Look up the bones of the named fracture group via
     * {@link FractureGroupConfig}.
     *
     * <p>Returns {@code null} for "all bones" (no filter applied) when no
     * group name is set.
     */
    private static Set<String> resolveAllowedBones(IEntity actor, String groupName)
    {
        // An empty group name counts as unset. null means every bone is allowed.
        if (groupName == null || groupName.isEmpty()) return null;
        return FractureGroupConfig.lookupGroup(actor, groupName);
    }

    @Override
    protected Clip create()
    {
        // Returns the client subclass, so copies made through create() keep the client-side
        // dispatch.
        return new ModelFractureClientClip();
    }
}
