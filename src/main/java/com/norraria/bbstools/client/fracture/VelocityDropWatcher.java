/*
 * Watches replay-driven actors for a sudden slowdown and fires one fracture per armed watcher.
 * startWatching adds a Watcher to a shared static list, and onClientTick, given the current film
 * tick, walks that list, estimating each actor's velocity from interpolated keyframe positions and
 * comparing squared speeds between consecutive scans. When a drop exceeds the squared threshold,
 * triggerFracture spawns pieces through FractureSpawner and registers them with FractureRegistry.
 * Every public method is synchronized on the class, so arming, scanning and clearing never
 * interleave.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tick-based watcher that samples actor speed every client-tick inside
 * the configured trigger window. When the squared speed drops by more
 * than the squared threshold between two ticks, it fires a single
 * fracture event and removes itself from the active set.
 *
 * Watchers are dropped once they fire, their end-tick passes, or a
 * scan throws.
 */
public final class VelocityDropWatcher {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/velodrop");

    private static final class Watcher {
        final ModelFractureActionClip clip;
        final IEntity actor;
        final Replay replay;
        final int startTick;
        final int endTickInclusive;
        /**
         * A negative value marks that no speed has been sampled yet, so the first scan only
         * records a baseline and cannot fire.
         */
        float prevSpeedSquared = -1f;
        boolean fired;

        Watcher(ModelFractureActionClip clip, IEntity actor, Replay replay,
                int startTick, int endTickInclusive) {
            this.clip = clip;
            this.actor = actor;
            this.replay = replay;
            this.startTick = startTick;
            this.endTickInclusive = endTickInclusive;
        }
    }

    private static final List<Watcher> ACTIVE = new ArrayList<>();

    private VelocityDropWatcher() { }

    /**
     * Arm a new watcher. Without a positive clip duration the window
     * lasts 600 ticks.
     */
    public static synchronized void startWatching(ModelFractureActionClip clip, IEntity actor,
                                                  Replay replay, int startTick) {
        if (clip == null || actor == null || replay == null) return;
        int duration = clip.duration.get();
        // The end tick is inclusive, e.g. start 100 with duration 40 gives 140; a zero or negative
        // duration gives 700.
        int endTick = duration > 0 ? startTick + duration : startTick + 600;
        ACTIVE.add(new Watcher(clip, actor, replay, startTick, endTick));
        LOG.info("VelocityDropWatcher started: tick {} → {}", startTick, endTick);
    }

    /**
     * Run a scan over all active watchers.
     *
     * @param filmTick current film tick
     */
    public static synchronized void onClientTick(int filmTick) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Watcher> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Watcher w = it.next();
            // A watcher is still scanned when filmTick equals its end tick and is removed on the
            // first scan after it.
            if (w.fired || filmTick > w.endTickInclusive) {
                it.remove();
                continue;
            }

            try {
                Vector3f vel = computeActorVelocity(w.replay, filmTick);
                float speedSq = vel.lengthSquared();
                if (w.prevSpeedSquared >= 0f) {
                    float drop = w.prevSpeedSquared - speedSq;
                    float threshold = w.clip.velocityDropThreshold.get();
                    float thresholdSq = threshold * threshold;
                    // Compares a difference of squared speeds with the squared threshold rather
                    // than the drop in speed itself, e.g. speeds 3 then 1 give 9 - 1 = 8, which
                    // exceeds threshold 2 squared (4) and fires.
                    if (drop > thresholdSq) {
                        triggerFracture(w, filmTick);
                        w.fired = true;
                        it.remove();
                        continue;
                    }
                }
                // Reached only when no fracture fired, so the next scan compares against this
                // tick's speed.
                w.prevSpeedSquared = speedSq;
            } catch (Throwable t) {
                LOG.warn("VelocityDropWatcher tick failed, dropping: {}", t.toString());
                it.remove();
            }
        }
    }

    private static void triggerFracture(Watcher w, int filmTick) {
        double actorX = w.replay.keyframes.x.interpolate(filmTick).doubleValue();
        double actorY = w.replay.keyframes.y.interpolate(filmTick).doubleValue();
        double actorZ = w.replay.keyframes.z.interpolate(filmTick).doubleValue();

        Vector3f vel = computeActorVelocity(w.replay, filmTick);
        // The inherited velocity is the per-tick displacement from computeActorVelocity, not a
        // per-second rate.
        Vector3f spawnVel = w.clip.inheritVelocity.get() ? vel : null;

        Set<String> allowed = null;
        // A null or empty group name leaves allowed as null, which is passed on unchanged to the
        // spawner.
        if (w.clip.groupName.get() != null && !w.clip.groupName.get().isEmpty()) {
            allowed = FractureGroupConfig.lookupGroup(w.actor, w.clip.groupName.get());
        }

        // The clip lifetime is multiplied by 20, e.g. 3 becomes 60 ticks.
        int lifetimeTicks = w.clip.lifetime.get() * 20;

        FractureSpawner.Result result = FractureSpawner.fracture(
            w.actor, actorX, actorY, actorZ,
            spawnVel, w.clip.forceJitter.get(), allowed,
            filmTick, lifetimeTicks, w.clip);

        // Nothing is registered or logged when the spawner produced no bodies.
        if (result.isEmpty()) return;

        // The bodies are registered against the tick the fracture happened on, not the tick the
        // watcher was armed on.
        FractureRegistry.register(w.actor, result.spawnedBodies, filmTick, lifetimeTicks);
        LOG.info("Velocity-drop fracture triggered at film tick {}: {} pieces",
            filmTick, result.spawnedBodies.size());
    }

    private static Vector3f computeActorVelocity(Replay replay, int tick) {
        try {
            // Clamping at zero makes tick 0 compare with itself, giving a zero velocity.
            int prev = Math.max(0, tick - 1);
            double dx = replay.keyframes.x.interpolate(tick).doubleValue()
                - replay.keyframes.x.interpolate(prev).doubleValue();
            double dy = replay.keyframes.y.interpolate(tick).doubleValue()
                - replay.keyframes.y.interpolate(prev).doubleValue();
            double dz = replay.keyframes.z.interpolate(tick).doubleValue()
                - replay.keyframes.z.interpolate(prev).doubleValue();
            return new Vector3f((float) dx, (float) dy, (float) dz);
        } catch (Throwable t) {
            return new Vector3f(0f, 0f, 0f);
        }
    }

    /**
     * Removes every watcher without firing any of them.
     */
    public static synchronized void clearAll() { ACTIVE.clear(); }

    public static synchronized int activeWatcherCount() { return ACTIVE.size(); }
}
