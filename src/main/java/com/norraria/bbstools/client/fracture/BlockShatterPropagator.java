package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side controlled chain detonation across an optional block
 * region. Supports two orthogonal controls:
 *
 * <p><b>Velocity mode</b> ({@code blocksPerTick}):
 * <ul>
 *   <li>{@code instant} — ignore velocity; ship every block in the
 *       region in one tick</li>
 *   <li>{@code radial} — flood-fill outward from origin using
 *       {@code blocksPerTick} as the per-tick fan-out budget</li>
 *   <li>{@code directional} — within the region, only blocks whose vector
 *       from origin has positive component along (directionX, directionY,
 *       directionZ), ordered by manhattan distance from origin</li>
 *   <li>{@code top_down} / {@code bottom_up} — sort blocks within the
 *       region by Y descending / ascending</li>
 *   <li>{@code random} — shuffle blocks within the region</li>
 * </ul>
 *
 * <p><b>Tick cadence</b> ({@code tickInterval}): the block consumption loop
 * only fires every Nth game tick. Tick=1 (default) means consume every
 * tick. Tick=10 means consume once every 10 game ticks.
 *
 * <p><b>Lifetime</b>: automatically derived from the worst-case drain
 * time. Formula:
 * {@code (max(maxRadius, ordered block count) / blocksPerTick + 4) * tickInterval},
 * clamped to [80, 600]. The tickInterval multiplier keeps lifetime
 * consistent when blocks are processed less frequently.
 *
 * <p>{@code MAX_ACTIVE_EVENTS} bounds the number of concurrent fires.
 */
public final class BlockShatterPropagator {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/propagator");

    /** Lower bound on auto-computed event lifetime. */
    private static final int MIN_LIFETIME_TICKS = 80;
    /** Cap on concurrent active events; further triggers are dropped. */
    private static final int MAX_ACTIVE_EVENTS = 12;

    private static final List<Event> ACTIVE = new ArrayList<>();

    // ░░░░ Block-type override refcount + grace ░░░░
    // Push only for the FIRST event of a run, pop only after the LAST one + a
    // 20t linger so stragglers spawn as the right type.
    /** Active overrides currently in effect (mode != default). */
    private static int overrideRefcount;
    /** Saved original physics type when overrideRefcount went 0 -> 1. */
    private static Object[] activeOverrideSaved;
    /** The mode that push saved against (for mismatch detection). */
    private static String activeOverrideMode;
    /** Ticks remaining after refcount=0 before popping. */
    private static int overridePopLingerTicks;

    private static synchronized void acquireBlockTypeOverride(String blockMode) {
        if (blockMode == null || "default".equals(blockMode)) return;
        // A new acquire during the linger cancels the pending pop, so the override is not restored
        // while this event is still spawning.
        overridePopLingerTicks = 0; // cancel any pending pop
        // Push only when no saved state exists. While a pop is still lingering, refcount is 0 but
        // the saved state is still set. A new event then reuses it, because a second push would
        // record the already-overridden type as the "original".
        if (overrideRefcount == 0 && activeOverrideSaved == null) {
            activeOverrideSaved = pushBlockTypeOverride(blockMode);
            activeOverrideMode = blockMode;
        } else if (!blockMode.equals(activeOverrideMode)) {
            LOG.debug("[propagator] override-mode mismatch: active={}, requested={} (keeping active)",
                    activeOverrideMode, blockMode);
        }
        overrideRefcount++;
    }

    private static synchronized void releaseBlockTypeOverride(String blockMode) {
        if (blockMode == null || "default".equals(blockMode)) return;
        // Guards against going negative when release is called more often than acquire.
        if (overrideRefcount <= 0) return;
        overrideRefcount--;
        if (overrideRefcount == 0) {
            // 20 ticks, one second at 20 ticks per second, so late spawns still read the
            // overridden type.
            overridePopLingerTicks = 20; // ~1s grace for stragglers
        }
    }

    private static synchronized void tickOverrideLinger() {
        if (overridePopLingerTicks <= 0) return;
        overridePopLingerTicks--;
        // The pop happens only if no event re-acquired during the linger, and only if a push
        // actually saved state.
        if (overridePopLingerTicks == 0 && activeOverrideSaved != null
                && overrideRefcount == 0) {
            popBlockTypeOverride(activeOverrideSaved);
            activeOverrideSaved = null;
            activeOverrideMode = null;
        }
    }

    private static final class Event {
        final BlockPos origin;
        final Vector3f impactDir;
        final int maxRadius;
        final int blocksPerTick;
        final int debrisChunksPerBlock;
        final boolean destroyBlocks;

        /** Hard cube bounds — null means no region bound. */
        final BlockPos regionMin;
        final BlockPos regionMax;

        // ░░░░ Debris tunables (used for debris spawn velocity) ░░░░
        final float scatterForce;
        final float upwardForce;
        final float directionX, directionY, directionZ;
        final float scatterJitter;
        final float gravityBias;
        /** Process blocks only every Nth game tick; 1 = every tick. */
        final int tickInterval;
        final String mode;

        /** Per-event BLOCK type override. "default" leaves the global
         *  settings unchanged; any other value temporarily swaps the
         *  diebuddies block physics type so the spawned chunks adopt that
         *  physics profile. Restored after the last event of a run ends
         *  plus a short linger. */
        final String blockMode;

        /** Per-event debris physics scale (forwarded to the emitter spawn). */
        final float physicsScale;
        /** Per-event debris lifetime override. */
        final int debrisLifetime;
        /** Per-event no-inter-collision flag. */
        final boolean noInterCollision;

        /** For ordered modes (non-radial with a region), the full BlockPos
         *  list is precomputed once on event creation so the per-tick
         *  filter is just an index walk. {@code null} for radial mode
         *  (which uses the frontier queue). */
        List<BlockPos> orderedQueue;
        int orderedIndex;

        /** Auto-derived lifetime in ticks. See class-level note for formula. */
        final int lifetimeTicks;

        // Per-event runtime state
        final Deque<BlockPos> frontier = new ArrayDeque<>();
        final Set<Long> visited = new HashSet<>();
        int ticksAlive;
        /** Has this event called acquireBlockTypeOverride? Tracked so that
         *  every removal path (completion, lifetime expiry, world unload,
         *  clearAll) balances the refcount exactly once. */
        boolean overrideAcquired;

        Event(BlockPos origin, Vector3f impactDir,
              int maxRadius, int blocksPerTick, int debrisChunksPerBlock,
              boolean destroyBlocks,
              BlockPos regionMin, BlockPos regionMax,
              float scatterForce, float upwardForce,
              float dirX, float dirY, float dirZ,
              float scatterJitter, float gravityBias,
              int tickInterval, String mode,
              String blockMode, float physicsScale,
              int debrisLifetime, boolean noInterCollision) {
            this.physicsScale = physicsScale;
            this.debrisLifetime = debrisLifetime;
            this.noInterCollision = noInterCollision;
            // Stored immutable so a mutable position passed in cannot change the origin later.
            this.origin = origin.immutable();
            this.impactDir = impactDir;
            this.maxRadius = maxRadius;
            // Clamped to at least 1 so the lifetime division can never divide by zero.
            this.blocksPerTick = Math.max(1, blocksPerTick);
            this.debrisChunksPerBlock = Math.max(1, debrisChunksPerBlock);
            this.destroyBlocks = destroyBlocks;
            this.regionMin = regionMin == null ? null : regionMin.immutable();
            this.regionMax = regionMax == null ? null : regionMax.immutable();
            this.scatterForce = scatterForce;
            this.upwardForce = upwardForce;
            this.directionX = dirX;
            this.directionY = dirY;
            this.directionZ = dirZ;
            this.scatterJitter = scatterJitter;
            this.gravityBias = gravityBias;
            this.tickInterval = Math.max(1, tickInterval);
            // A null mode falls back to radial, and a null blockMode to "default".
            this.mode = mode == null ? "radial" : mode;
            this.blockMode = blockMode == null ? "default" : blockMode;

            // Build the ordered BlockPos list for any sorted mode.
            // Radial keeps the BFS frontier (its visit order IS its identity).
            if (!"radial".equals(this.mode) && this.regionMin != null && this.regionMax != null) {
                // Only non-radial modes with both corners set get a list. A sorted mode without a
                // region has orderedQueue null and runs the radial BFS seeded below.
                this.orderedQueue = buildOrderedQueue(this);
                this.orderedIndex = 0;
            }

            // Auto-derive lifetime from the worst-case time it takes to drain
            // the whole region once. Multiply by tickInterval because the
            // block-consumption loop only fires every tickInterval game
            // ticks; without this multiplier, slow-mode events would expire
            // before they finished draining.
            int span = Math.max(1, maxRadius);
            if (this.orderedQueue != null) span = Math.max(span, this.orderedQueue.size());
            int worst = ((span / this.blocksPerTick) + 4) * this.tickInterval;
            // Worked example: maxRadius 40, blocksPerTick 4, tickInterval 1 gives (10 + 4) * 1 =
            // 14, which is raised to 80. With tickInterval 10 it gives 140. A result above 600 is
            // cut to 600, and the event may then end before the region is drained.
            this.lifetimeTicks = Math.max(MIN_LIFETIME_TICKS, Math.min(600, worst));

            // Seed frontier for radial mode (other modes built the list above).
            this.frontier.offer(this.origin);
        }

        boolean inRegion(BlockPos p) {
            if (regionMin == null || regionMax == null) return true;
            return p.getX() >= regionMin.getX() && p.getX() <= regionMax.getX()
                && p.getY() >= regionMin.getY() && p.getY() <= regionMax.getY()
                && p.getZ() >= regionMin.getZ() && p.getZ() <= regionMax.getZ();
        }
    }

    private BlockShatterPropagator() {}

    /** Short overload. Defaults: radial mode, no region, default block mode. */
    public static synchronized void trigger(BlockPos origin, Vector3f impactDir,
                                            int maxRadius, int blocksPerTick,
                                            int debrisChunksPerBlock,
                                            boolean destroyBlocks) {
        triggerInRegion(origin, impactDir, maxRadius, blocksPerTick,
                debrisChunksPerBlock, destroyBlocks,
                null, null,
                0f, 0f, 0f, 0f, 0f, 0.3f, 0f, 1, "radial",
                "default", 1f, 200, false);
    }

    /** Full-control entry. */
    public static synchronized void triggerInRegion(BlockPos origin, Vector3f impactDir,
                                            int maxRadius, int blocksPerTick,
                                            int debrisChunksPerBlock,
                                            boolean destroyBlocks,
                                            BlockPos regionMin, BlockPos regionMax,
                                            float scatterForce, float upwardForce,
                                            float directionX, float directionY, float directionZ,
                                            float scatterJitter, float gravityBias,
                                            int tickInterval, String mode,
                                            String blockMode, float physicsScale,
                                            int debrisLifetime, boolean noInterCollision) {
        if (origin == null) return;
        // When 12 events are active, further triggers are ignored with no log.
        if (ACTIVE.size() >= MAX_ACTIVE_EVENTS) {
            return;
        }
        Event e = new Event(origin, impactDir, maxRadius, blocksPerTick,
                debrisChunksPerBlock, destroyBlocks, regionMin, regionMax,
                scatterForce, upwardForce, directionX, directionY, directionZ,
                scatterJitter, gravityBias, tickInterval, mode,
                blockMode, physicsScale, debrisLifetime, noInterCollision);
        ACTIVE.add(e);
        // Acquire the shared block-type override so the cubes spawn with
        // this event's blockMode (or no-op for "default").
        if (e.blockMode != null && !"default".equals(e.blockMode)) {
            acquireBlockTypeOverride(e.blockMode);
            e.overrideAcquired = true;
        }
        LOG.debug("[propagator] event at {} (r={}, speed={}, every {}t, mode={}, blockMode={}, scale={}, lifetime={}, destroy={})",
                origin, maxRadius, blocksPerTick, tickInterval, mode,
                blockMode, physicsScale, debrisLifetime, destroyBlocks);
    }

    /**
     * Drop one event from {@link #ACTIVE} and release its block-type
     * override if it had acquired one. Single exit point so the acquire/
     * release refcount stays balanced regardless of which path terminates
     * an event (BFS done, ordered-mode done, lifetime expired).
     */
    private static void removeEvent(Iterator<Event> it, Event e) {
        // The release happens at most once per event because overrideAcquired is cleared. The
        // iterator's remove keeps the caller's loop valid.
        if (e.overrideAcquired) {
            releaseBlockTypeOverride(e.blockMode);
            e.overrideAcquired = false;
        }
        it.remove();
    }

    /** Fire the controlled detonation ticker. Called once per client tick. */
    public static synchronized void onClientTick() {
        // Always tick the override's linger timer so a pop pending after
        // the last event of a run still completes even if no event is
        // currently active when the linger expires.
        tickOverrideLinger();
        // The linger has already been ticked above, so a pending pop still completes while no
        // events are active.
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Level world = mc.level;
        if (world == null) {
            // Clean shutdown of dangling refcount (e.g. world unloaded).
            for (Event e : ACTIVE) {
                if (e.overrideAcquired) {
                    releaseBlockTypeOverride(e.blockMode);
                    e.overrideAcquired = false;
                }
            }
            ACTIVE.clear();
            return;
        }

        Iterator<Event> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Event e = it.next();
            e.ticksAlive++;

            // Honor per-event tickInterval: skip work + neighbour expansion
            // on ticks that don't match the cadence. Lifetime still counts
            // every game tick.
            if (e.tickInterval > 1 && (e.ticksAlive % e.tickInterval) != 0) {
                // Lifetime counts every game tick, so expiry is also checked on skipped ticks.
                // With tickInterval 10, the first work happens at ticksAlive 10.
                if (e.ticksAlive > e.lifetimeTicks) removeEvent(it, e);
                continue;
            }

            // ░░░░ ORDERED modes (top_down/bottom_up/directional/random/instant) ░░░░
            // Sequentially walk the precomputed list; bypass BFS entirely.
            // Lifetime still terminates the event even if we haven't drained.
            if (e.orderedQueue != null) {
                // instant mode walks the whole list; other modes obey blocksPerTick.
                int budget = "instant".equals(e.mode) ? Integer.MAX_VALUE : e.blocksPerTick;
                int processedOrdered = 0;
                while (processedOrdered < budget && e.orderedIndex < e.orderedQueue.size()) {
                    BlockPos pos = e.orderedQueue.get(e.orderedIndex++);
                    BlockState state;
                    try { state = world.getBlockState(pos); } catch (Throwable t) { state = null; }
                    // Air is skipped without counting against the budget. The index still
                    // advances, so each position is read at most once.
                    if (state == null || state.isAir()) continue;
                    if (e.destroyBlocks) {
                        BlockSnapshotRegistry.snapshotAndRemove(pos);
                        recordBlockDestroyed();
                        // Only cancel pending physics-mod updates when a
                        // non-default blockMode was requested.
                        if (!"default".equals(e.blockMode)) {
                            FracturePhysicsBridge.cancelPendingPhysicsModUpdate(world, pos);
                        }
                    }
                    spawnDebrisForBlock(pos, state, e);
                    processedOrdered++;
                }
                if (e.orderedIndex >= e.orderedQueue.size() || e.ticksAlive > e.lifetimeTicks) {
                    removeEvent(it, e);
                }
                continue;
            }

            int processed = 0;
            while (processed < e.blocksPerTick && !e.frontier.isEmpty()) {
                BlockPos pos = e.frontier.poll();
                long key = pos.asLong();
                // Neighbours are checked against visited only when queued, not against what is
                // already queued, so the frontier can hold duplicates. This add is where they get
                // dropped.
                if (!e.visited.add(key)) continue;
                // The position is marked visited before the radius check. Positions past maxRadius
                // are therefore dropped once and never expanded, which bounds the BFS to the
                // Manhattan ball.
                if (manhattanDist(pos, e.origin) > e.maxRadius) continue;

                // Inside the cube? Process. Outside? Skip detonation but keep
                // walking neighbours so the BFS can reach across gaps.
                boolean inside = e.inRegion(pos);
                if (inside) {
                    BlockState state;
                    try { state = world.getBlockState(pos); } catch (Throwable t) { state = null; }
                    if (state != null && !state.isAir()) {
                        // Per-block ORDER:
                        //   1. snapshot+remove
                        //   2. cancel pending physics-mod updates on this pos
                        //      (non-default block modes only)
                        //   3. spawn this block's debris chunks
                        if (e.destroyBlocks) {
                            BlockSnapshotRegistry.snapshotAndRemove(pos);
                            recordBlockDestroyed();
                            if (!"default".equals(e.blockMode)) {
                                FracturePhysicsBridge.cancelPendingPhysicsModUpdate(world, pos);
                            }
                        }
                        spawnDebrisForBlock(pos, state, e);
                        // Only non-air blocks inside the region use up the budget. Air and outside
                        // positions are walked for free, so one tick can visit many positions.
                        processed++;
                    }
                }
                // Always grow the BFS outward, regardless of inside/outside
                // or air, until maxRadius cuts it off.
                for (Direction d : Direction.values()) {
                    BlockPos n = pos.relative(d);
                    if (!e.visited.contains(n.asLong())) {
                        // The region is not a wall. The BFS keeps expanding outside it so that it
                        // can reach region blocks across gaps. Only maxRadius and visited stop the
                        // growth.
                        e.frontier.offer(n);
                    }
                }
            }

            if (e.frontier.isEmpty() || e.ticksAlive > e.lifetimeTicks) {
                removeEvent(it, e);
            }
        }
    }

    private static void spawnDebrisForBlock(BlockPos pos, BlockState state, Event e) {
        Random rng = new Random();
        Level world = Minecraft.getInstance().level;
        // Body count before spawning, so the no-collision mask can be applied
        // to just the newly spawned bodies; -1 when not needed.
        int bodiesBefore = e.noInterCollision && world != null
                ? FracturePhysicsBridge.snapshotBodyCount(world) : -1;
        int chunkCount;
        // These block modes always spawn one body per block, whatever debrisChunksPerBlock says.
        switch (e.blockMode == null ? "default" : e.blockMode) {
            case "blocky":
            case "fractured":
            case "fractured_voxel":
                chunkCount = 1;
                break;
            default:
                chunkCount = e.debrisChunksPerBlock;
                break;
        }
        for (int i = 0; i < chunkCount; i++) {
            // The spawn point is the block centre offset by up to ±0.2 on each axis.
            double sx = pos.getX() + 0.5 + (rng.nextFloat() - 0.5f) * 0.4f;
            double sy = pos.getY() + 0.5 + (rng.nextFloat() - 0.5f) * 0.4f;
            double sz = pos.getZ() + 0.5 + (rng.nextFloat() - 0.5f) * 0.4f;

            // The origin's corner is used against the block's centre. Each component is therefore
            // a half-integer and is never zero; for the origin block itself it is (0.5, 0.5, 0.5).
            float radialX = pos.getX() + 0.5f - e.origin.getX();
            float radialY = pos.getY() + 0.5f - e.origin.getY();
            float radialZ = pos.getZ() + 0.5f - e.origin.getZ();
            float radialLen = (float) Math.sqrt(radialX * radialX + radialY * radialY + radialZ * radialZ);
            if (radialLen > 1e-4f) {
                radialX /= radialLen; radialY /= radialLen; radialZ /= radialLen;
            }

            float jit = e.scatterJitter;
            double vx = radialX * (0.4f + e.scatterForce) + e.directionX
                    + e.impactDir.x * 0.3f + (rng.nextFloat() - 0.5f) * jit;
            // The vertical jitter lies in [0, jit), so it only adds upward speed, while the
            // horizontal jitter is centred, ±jit/2. The base radial gain is 0.3 vertically against
            // 0.4 horizontally.
            double vy = radialY * (0.3f + e.scatterForce) + e.upwardForce + e.directionY
                    + e.impactDir.y * 0.3f + (rng.nextFloat() * jit) - e.gravityBias;
            double vz = radialZ * (0.4f + e.scatterForce) + e.directionZ
                    + e.impactDir.z * 0.3f + (rng.nextFloat() - 0.5f) * jit;

            // Per-event blockMode override takes priority: if blockMode != default,
            // try spawning through the emitter with that physics; fall back to
            // the plain debris chunk spawn otherwise.
            boolean customEmitter = false;
            if (!"default".equals(e.blockMode)) {
                customEmitter = FracturePhysicsBridge.spawnViaBbsEmitter(
                        sx, sy, sz, vx, vy, vz, state, e.blockMode,
                        e.physicsScale, e.debrisLifetime, e.noInterCollision);
            }
            // A spawn call is counted once per chunk on either path, so the ratio against blocks
            // destroyed reflects chunkCount.
            if (customEmitter) {
                recordSpawnCall();
            } else {
                FracturePhysicsBridge.spawnDebrisChunkWithState(
                        sx, sy, sz, vx, vy, vz, state, e.blockMode);
                recordSpawnCall();
            }
        }
        // The mask is applied once, after all of this block's chunks have spawned.
        if (bodiesBefore >= 0 && world != null) {
            FracturePhysicsBridge.applyNoCollisionMask(world, bodiesBefore);
        }
    }

    // ░░░░ DIEBUDDIES BLOCKTYPE OVERRIDE ░░░░
    //
    // The block physics type is read from diebuddies' config:
    //   ConfigBlocks.customizedBlocks (per-block map)
    //   ConfigBlocks.PARENT_BLOCK_SETTING.type (fallback)
    // We swap the type on both via reflection while events with a
    // non-default blockMode are active, and restore the saved types
    // afterwards.

    private static volatile Field cachedTypeField;
    private static volatile Object cachedParentSetting;
    private static volatile Map<?, ?> cachedCustomizedBlocks;
    private static volatile boolean reflectionInitTried;

    private static void initBlockTypeReflection() {
        if (reflectionInitTried) return;
        // Set before trying, so a failed lookup is never retried. After a failure, every push
        // returns null and no override is applied.
        reflectionInitTried = true;
        try {
            Class<?> configBlocksCls = Class.forName("net.diebuddies.config.ConfigBlocks");
            Field parentField = configBlocksCls.getField("PARENT_BLOCK_SETTING");
            Object parentSetting = parentField.get(null);
            if (parentSetting == null) return;
            Field customizedField = configBlocksCls.getField("customizedBlocks");
            Object customized = customizedField.get(null);
            cachedTypeField = parentSetting.getClass().getField("type");
            cachedParentSetting = parentSetting;
            if (customized instanceof Map<?, ?> m) cachedCustomizedBlocks = m;
        } catch (Throwable t) {
            LOG.debug("initBlockTypeReflection failed: {}", t.toString());
        }
    }

    /**
     * Push a new BlockPhysicsType to BOTH the parent setting AND every
     * per-block customized setting. Returns a saved-state token for
     * pop(), or null if the override could not be applied (e.g. the
     * diebuddies config is not available).
     */
    private static Object[] pushBlockTypeOverride(String blockMode) {
        if (blockMode == null || "default".equals(blockMode)) return null;
        initBlockTypeReflection();
        if (cachedTypeField == null || cachedParentSetting == null) return null;
        try {
            Class<?> typeCls = Class.forName("net.diebuddies.physics.settings.blocks.BlockPhysicsType");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Object newType = Enum.valueOf((Class) typeCls, blockMode.toUpperCase());
            Object savedParentType = cachedTypeField.get(cachedParentSetting);
            cachedTypeField.set(cachedParentSetting, newType);
            // Save the original Type for each customized entry, then swap.
            Map<Object, Object> savedPerBlock = null;
            Map<?, ?> custom = cachedCustomizedBlocks;
            if (custom != null && !custom.isEmpty()) {
                // Keyed by setting identity, so equal but distinct setting objects are each
                // restored, and the setting's equals is never called.
                savedPerBlock = new IdentityHashMap<>(custom.size());
                // Iterate entry values and mutate type in place. The map
                // structure is preserved (no remove/insert).
                for (Map.Entry<?, ?> e : custom.entrySet()) {
                    Object setting = e.getValue();
                    if (setting == null) continue;
                    try {
                        Object oldType = cachedTypeField.get(setting);
                        // The old type is saved before it is overwritten. A setting whose read
                        // fails is neither saved nor changed.
                        savedPerBlock.put(setting, oldType);
                        cachedTypeField.set(setting, newType);
                    } catch (Throwable ignored) { /* keep going */ }
                }
            }
            // Token layout: [0] is the parent's original type, [1] is a per-setting map of
            // original types, or null when there were no customized entries.
            return new Object[] { savedParentType, savedPerBlock };
        } catch (Throwable t) {
            LOG.debug("pushBlockTypeOverride('{}') failed: {}", blockMode, t.toString());
            return null;
        }
    }

    private static void popBlockTypeOverride(Object[] saved) {
        if (saved == null || cachedTypeField == null) return;
        try {
            // The parent is restored even if some per-block restores fail later.
            cachedTypeField.set(cachedParentSetting, saved[0]);
        } catch (Throwable ignored) { /* not much we can do */ }
        @SuppressWarnings("unchecked")
        Map<Object, Object> savedPerBlock = (Map<Object, Object>) saved[1];
        if (savedPerBlock == null) return;
        for (Map.Entry<Object, Object> e : savedPerBlock.entrySet()) {
            try { cachedTypeField.set(e.getKey(), e.getValue()); }
            catch (Throwable ignored) { /* keep going */ }
        }
    }

    private static int manhattanDist(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX())
            + Math.abs(a.getY() - b.getY())
            + Math.abs(a.getZ() - b.getZ());
    }

    /**
     * Build the ordered BlockPos list for a non-radial event. Stable
     * enough that the per-tick consumer can walk by index without
     * recomputing sort keys. Any block in the region that's air at
     * destruction time is just skipped (no work done).
     */
    private static List<BlockPos> buildOrderedQueue(Event e) {
        List<BlockPos> all = new ArrayList<>();
        // All bounds are inclusive, so a 10×10×10 region yields 1000 positions. If min exceeds max
        // on any axis the list is empty, and the event ends on its first processing tick.
        for (int x = e.regionMin.getX(); x <= e.regionMax.getX(); x++) {
            for (int y = e.regionMin.getY(); y <= e.regionMax.getY(); y++) {
                for (int z = e.regionMin.getZ(); z <= e.regionMax.getZ(); z++) {
                    all.add(new BlockPos(x, y, z));
                }
            }
        }
        switch (e.mode) {
            case "directional": {
                float dx = e.directionX, dy = e.directionY, dz = e.directionZ;
                float dlen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A zero direction cannot be normalised, so every region block is kept and sorted
                // by distance.
                if (dlen < 1e-4f) {
                    // No direction set: fall back to radial-by-distance.
                    all.sort((a, b) -> Integer.compare(
                            manhattanDist(a, e.origin), manhattanDist(b, e.origin)));
                    break;
                }
                dx /= dlen; dy /= dlen; dz /= dlen;
                List<BlockPos> filtered = new ArrayList<>();
                for (BlockPos p : all) {
                    float vx = (p.getX() + 0.5f) - e.origin.getX();
                    float vy = (p.getY() + 0.5f) - e.origin.getY();
                    float vz = (p.getZ() + 0.5f) - e.origin.getZ();
                    float dot = vx * dx + vy * dy + vz * dz;
                    // Only blocks strictly in front are kept, because dot > 0 drops the plane
                    // through the origin. An empty result ends the event right away.
                    if (dot > 0f) filtered.add(p);
                }
                // List.sort is stable, so blocks at equal distance keep the x, y, z loop order.
                filtered.sort((a, b) -> Integer.compare(
                        manhattanDist(a, e.origin), manhattanDist(b, e.origin)));
                return filtered;
            }
            case "top_down":
                all.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
                break;
            case "bottom_up":
                all.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
                break;
            case "random":
                Collections.shuffle(all, new Random());
                break;
            case "instant":
            default:
                // instant uses whatever order arrives from the loop above;
                // the ticker drains the whole list immediately.
                break;
        }
        return all;
    }

    /** Clear all in-flight events, releasing any held block-type overrides. */
    public static synchronized void clearAll() {
        for (Event e : ACTIVE) {
            if (e.overrideAcquired) {
                releaseBlockTypeOverride(e.blockMode);
                e.overrideAcquired = false;
            }
        }
        ACTIVE.clear();
    }

    public static synchronized int activeEventCount() {
        return ACTIVE.size();
    }

    // ░░░░ Diagnostic counters ░░░░
    //
    // Measure how many debris spawn calls are made per block destroyed,
    // reported together with the physics body count delta.
    /**
     * Cumulative debris spawn calls since the game started. If this counter
     * is meaningfully larger than {@link #totalBlocksDestroyed}, the spawn
     * path is doubling somewhere. Ratio 1.0 means a 1:1 mapping.
     */
    private static long totalSpawnCalls;
    /** Cumulative {@link BlockSnapshotRegistry#snapshotAndRemove} calls. */
    private static long totalBlocksDestroyed;

    static void recordSpawnCall() { totalSpawnCalls++; }
    static void recordBlockDestroyed() { totalBlocksDestroyed++; }

    /**
     * Scheduled body count snapshots for deferred measurement.
     * Each scheduleBodyCountReport() call captures a (before, tickTarget, spawnStart, destroyStart)
     * tuple. After tickTarget ticks, the count is read, delta computed, and logged.
     */
    private static final List<long[]> PENDING_REPORTS = new ArrayList<>();
    private static int reportTickCounter = 0;

    /**
     * Schedule a body count diff after a fixed number of game ticks.
     * Call BEFORE the fire, pass the "before" count.
     */
    public static synchronized void scheduleBodyCountReport(int bodiesBefore, int delayTicks) {
        // Record layout: [0] body count before, [1] target tick, [2] and [3] counter values at
        // scheduling, so only spawns and destructions after this call are counted.
        PENDING_REPORTS.add(new long[] {
            bodiesBefore,
            reportTickCounter + delayTicks,
            totalSpawnCalls,      // snapshot at schedule time
            totalBlocksDestroyed  // snapshot at schedule time
        });
    }

    /** Advances the report tick counter and fires any ready reports. */
    public static synchronized void tickBodyCountReports() {
        // The counter only advances while reports are pending. Any pending report keeps it moving,
        // so delays are still counted from when the report was scheduled.
        if (PENDING_REPORTS.isEmpty()) return;
        reportTickCounter++;
        Iterator<long[]> it = PENDING_REPORTS.iterator();
        while (it.hasNext()) {
            long[] rec = it.next();
            if (reportTickCounter < rec[1]) continue;
            // Timeout reached — capture the state
            int before = (int) rec[0];
            long startSpawnCalls = rec[2];
            long startBlocksDestroyed = rec[3];
            // The report is removed before the level check, so a report that comes due with no
            // level is dropped without logging.
            it.remove();

            Level w;
            try {
                w = Minecraft.getInstance().level;
                if (w == null) continue;
            } catch (Throwable t) { continue; }

            int after = FracturePhysicsBridge.snapshotBodyCount(w);
            // A negative body count on either side means unknown, so the delta is reported as -1.
            int bodyDelta = (before >= 0 && after >= 0) ? (after - before) : -1;
            long spawnCalls = totalSpawnCalls - startSpawnCalls;
            long blocksDestroyed = totalBlocksDestroyed - startBlocksDestroyed;
            // With no blocks destroyed, the ratio is reported as 0 rather than divided.
            double spawnRatio = blocksDestroyed > 0 ? (double) spawnCalls / blocksDestroyed : 0;

            String msg = String.format(
                    "blocksDestroyed=%d  spawnCalls=%d  spawnRatio=%.2f  " +
                    "(bodyCountDelta=%d, polluted by concurrent despawn)",
                    blocksDestroyed, spawnCalls, spawnRatio, bodyDelta);
            LOG.info("[block-destruction] POST-FIRE: {}", msg);

            if (BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT) {
                try {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc != null && mc.player != null) {
                        // A ratio above 1 is flagged. Modes that spawn several chunks per block
                        // will show it by design.
                        boolean dup = blocksDestroyed > 0 && spawnCalls > blocksDestroyed;
                        String color = dup ? "§c" : "§a";
                        mc.player.sendSystemMessage(Component.literal(
                                "§6[BBSTools-debug] §fdestroyed=§e" + blocksDestroyed
                                + " §fspawnCalls=" + color + spawnCalls
                                + " §fratio=" + color + String.format("%.2f", spawnRatio)
                                + (dup ? " §c(SPAWN-PATH DOUBLES!)" : " §a(spawn-path 1:1)")));
                    }
                } catch (Throwable ignored) {}
            }
        }
    }
}
