package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.ModelFractureActionClip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-bone collision watcher.
 *
 * <p>A watcher is started for a fracture action and stays active until {@code duration} ticks after the start tick
 * (600 ticks when the duration is 0). On every film tick it:
 * <ol>
 *   <li>re-extracts the actor's bones via {@link BoneMeshExtractor#extract(IEntity)},
 *   <li>reads the actor's position from {@code replay.keyframes.x/y/z.interpolate(tick)} and derives its velocity
 *       from the delta to the previous tick (blocks/tick); a stationary actor is skipped,
 *   <li>for each bone not yet fractured (and allowed by the clip's group) builds an AABB from the bone translation
 *       plus the min/max of its local vertices and scans every block inside it,
 *   <li>treats the first non-air block that lies ahead of the bone centre along the actor velocity as the impact
 *       block and fractures only that bone via {@link FractureSpawner#fracture}.
 * </ol>
 */
public final class CollisionWatcher {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/collision");

    private static final List<Watcher> ACTIVE = new ArrayList<>();

    private CollisionWatcher() {
    }

    /** State for one watched fracture action. Lives until {@code endTickInclusive} has passed or processing fails. */
    private static final class Watcher {
        final ModelFractureActionClip clip;
        final IEntity actor;
        final Replay replay;
        final int startTick;
        final int endTickInclusive;
        /** Indices of bones already fractured (so we don't fire on them twice). */
        final Set<Integer> fracturedBones = new HashSet<>();
        /** Bones allowed by the clip's group. May be null = "all bones". */
        final Set<String> allowedBones;

        Watcher(ModelFractureActionClip clip, IEntity actor, Replay replay, int startTick, int endTickInclusive, Set<String> allowedBones) {
            this.clip = clip;
            this.actor = actor;
            this.replay = replay;
            this.startTick = startTick;
            this.endTickInclusive = endTickInclusive;
            this.allowedBones = allowedBones;
        }
    }

    /**
     * Starts watching one fracture action. Repeated calls for the same {@code (actor, clip)} pair add separate
     * watchers.
     */
    public static synchronized void startWatching(ModelFractureActionClip clip, IEntity actor, Replay replay, int startTick) {
        if (clip == null || actor == null || replay == null) return;
        ensureTicker();

        int duration = clip.duration.get().intValue();
        int endTick = duration > 0 ? startTick + duration : startTick + 600; // 600-tick default if duration==0
        // An empty group name, or a group that lookupGroup cannot find, leaves allowed null, which
        // means every bone is eligible.
        Set<String> allowed = (clip.groupName.get() != null && !clip.groupName.get().isEmpty())
                ? FractureGroupConfig.lookupGroup(actor, clip.groupName.get())
                : null;
        // ACTIVE is only touched inside synchronized static methods, which guard it with the class
        // monitor.
        ACTIVE.add(new Watcher(clip, actor, replay, startTick, endTick, allowed));
        LOG.info("CollisionWatcher started: tick {} → {} ({} bones allowed)",
                startTick, endTick, allowed == null ? "all" : allowed.size());
    }

    private static volatile boolean tickerRegistered = false;

    /** Walks all watchers, dropping expired or failing ones and processing the rest. */
    public static synchronized void onClientTick(int currentTick) {
        if (ACTIVE.isEmpty()) return;

        Iterator<Watcher> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Watcher w = it.next();
            // The comparison is strict, so endTickInclusive itself is still processed. With
            // startTick 100 and duration 40, ticks 100 to 140 run.
            if (currentTick > w.endTickInclusive) {
                it.remove();
                continue;
            }
            try {
                processWatcher(w, currentTick);
            } catch (Throwable t) {
                LOG.warn("CollisionWatcher tick failed, dropping: {}", t.toString());
                it.remove();
            }
        }
    }

    private static void processWatcher(Watcher w, int currentTick) {
        Level world = Minecraft.getInstance().level;
        if (world == null) return;

        List<BoneMeshExtractor.BoneFragment> fragments = BoneMeshExtractor.extract(w.actor);
        if (fragments.isEmpty()) return;

        // Read replay keyframes (CURRENT + previous tick for velocity).
        double curX = w.replay.keyframes.x.interpolate(currentTick).doubleValue();
        double curY = w.replay.keyframes.y.interpolate(currentTick).doubleValue();
        double curZ = w.replay.keyframes.z.interpolate(currentTick).doubleValue();
        Vector3f actorVel = computeActorVelocity(w.replay, currentTick);
        float speedSq = actorVel.x * actorVel.x + actorVel.y * actorVel.y + actorVel.z * actorVel.z;
        // The threshold is on squared speed: 0.0001 means under 0.01 blocks per tick. At the first
        // tick of a film the velocity is always zero, so nothing is tested there.
        if (speedSq < 0.0001f) return; // actor is stationary — nothing to collide with

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (BoneMeshExtractor.BoneFragment frag : fragments) {
            // Bones are matched by index for the fractured check but by name for the group filter.
            if (w.fracturedBones.contains(frag.boneIndex)) continue;
            if (w.allowedBones != null && !w.allowedBones.contains(frag.boneName)) continue;
            if (frag.isEmpty()) continue;

            // ── Bone world-AABB ────────────────────────────────────────────
            // The bone translation (m30..m32) shifted by the actor's world position, extended by the
            // min/max of the bone's local vertices.
            float mnX = Float.MAX_VALUE, mnY = Float.MAX_VALUE, mnZ = Float.MAX_VALUE;
            float mxX = -Float.MAX_VALUE, mxY = -Float.MAX_VALUE, mxZ = -Float.MAX_VALUE;

            // Only the translation column of worldMatrix is used. Local vertex extents are added
            // as they are, so any rotation or scale in the matrix does not shape the box.
            double boneWorldX = curX + frag.worldMatrix.m30();
            double boneWorldY = curY + frag.worldMatrix.m31();
            double boneWorldZ = curZ + frag.worldMatrix.m32();

            for (Vector3f v : frag.verticesLocal) {
                if (v.x < mnX) mnX = v.x;
                if (v.y < mnY) mnY = v.y;
                if (v.z < mnZ) mnZ = v.z;
                if (v.x > mxX) mxX = v.x;
                if (v.y > mxY) mxY = v.y;
                if (v.z > mxZ) mxZ = v.z;
            }
            // floor rather than a plain int cast keeps negative coordinates in the right block:
            // -0.2 gives block -1, while a cast would give 0.
            int blockMinX = (int) Math.floor(boneWorldX + mnX);
            int blockMinY = (int) Math.floor(boneWorldY + mnY);
            int blockMinZ = (int) Math.floor(boneWorldZ + mnZ);
            int blockMaxX = (int) Math.floor(boneWorldX + mxX);
            int blockMaxY = (int) Math.floor(boneWorldY + mxY);
            int blockMaxZ = (int) Math.floor(boneWorldZ + mxZ);

            // Bone-centre used for the "moving toward block" test.
            float boneCenterX = (float) boneWorldX + (mnX + mxX) * 0.5f;
            float boneCenterY = (float) boneWorldY + (mnY + mxY) * 0.5f;
            float boneCenterZ = (float) boneWorldZ + (mnZ + mxZ) * 0.5f;

            // ── Block scan ─────────────────────────────────────────────────
            BlockState hitState = null;
            int hitX = 0, hitY = 0, hitZ = 0;
            // Blocks are scanned x, then y, then z. The first qualifying block in that order wins,
            // which is not necessarily the nearest one.
            outer:
            for (int bx = blockMinX; bx <= blockMaxX; bx++) {
                for (int by = blockMinY; by <= blockMaxY; by++) {
                    for (int bz = blockMinZ; bz <= blockMaxZ; bz++) {
                        pos.set(bx, by, bz);
                        BlockState s = world.getBlockState(pos);
                        if (s.isAir()) continue;
                        // Approach test — block-centre minus bone-centre projected on the velocity must not be
                        // negative or zero, i.e. the actor is moving toward the block.
                        float bcx = bx + 0.5f, bcy = by + 0.5f, bcz = bz + 0.5f;
                        float dotApproach = actorVel.x * (bcx - boneCenterX)
                                + actorVel.y * (bcy - boneCenterY)
                                + actorVel.z * (bcz - boneCenterZ);
                        // Written as !(<= 0), so a NaN product also counts as approaching. Blocks
                        // exactly beside the bone centre, perpendicular to the motion, never count
                        // as hits.
                        if (!(dotApproach <= 0f)) {
                            hitState = s;
                            hitX = bx; hitY = by; hitZ = bz;
                            break outer;
                        }
                    }
                }
            }
            if (hitState == null) continue;

            // ── Impact → fracture THIS bone ────────────────────────────────
            Set<String> singleBone = Collections.singleton(frag.boneName);
            // A clip lifetime of 3 gives 60 body ticks. A lifetime of 0 gives 0, which the
            // registry treats as never auto-despawning.
            int bodyTicks = w.clip.lifetime.get().intValue() * 20;
            // The velocity passed on is in blocks per tick, taken from replay keyframe deltas.
            Vector3f inherit = w.clip.inheritVelocity.get() ? actorVel : null;

            FractureSpawner.Result oneResult = FractureSpawner.fracture(
                    w.actor,
                    curX, curY, curZ,
                    inherit,
                    w.clip.forceJitter.get().floatValue(),
                    singleBone,
                    currentTick,
                    bodyTicks,
                    w.clip);

            // A bone is marked only when the spawner actually produced bodies. Otherwise the same
            // bone is tested again on the next tick.
            if (!oneResult.isEmpty()) {
                w.fracturedBones.add(frag.boneIndex);
                // The body lifetime is counted from this impact tick.
                FractureRegistry.register(w.actor, oneResult.spawnedBodies, currentTick, bodyTicks);
                LOG.info("Bone '{}' fractured at film tick {} — impact block {} at ({},{},{})",
                        frag.boneName, currentTick, hitState.getBlock(), hitX, hitY, hitZ);
            }
        }
    }

    /** Per-actor velocity (blocks/tick) from replay-keyframe deltas. */
    private static Vector3f computeActorVelocity(Replay replay, int tick) {
        try {
            // At tick 0, prevTick is also 0, so the delta is zero.
            int prevTick = Math.max(0, tick - 1);
            double prevX = replay.keyframes.x.interpolate(prevTick).doubleValue();
            double prevY = replay.keyframes.y.interpolate(prevTick).doubleValue();
            double prevZ = replay.keyframes.z.interpolate(prevTick).doubleValue();
            double curX = replay.keyframes.x.interpolate(tick).doubleValue();
            double curY = replay.keyframes.y.interpolate(tick).doubleValue();
            double curZ = replay.keyframes.z.interpolate(tick).doubleValue();
            return new Vector3f((float) (curX - prevX), (float) (curY - prevY), (float) (curZ - prevZ));
        } catch (Throwable t) {
            // A zero vector makes processWatcher treat the actor as stationary and skip the tick.
            return new Vector3f(0, 0, 0);
        }
    }

    /** Marks the ticker as registered; {@link #onClientTick} is called from outside this class. */
    private static void ensureTicker() {
        // This only sets the flag; nothing is registered here.
        if (tickerRegistered) return;
        tickerRegistered = true;
    }

    /** Clear all watchers. */
    public static synchronized void clearAll() {
        ACTIVE.clear();
    }

    /** Number of active watchers. */
    public static synchronized int activeWatcherCount() {
        return ACTIVE.size();
    }
}
