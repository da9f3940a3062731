package com.norraria.bbstools.client.fracture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import braridor.bbs_mod.forms.entities.IEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the currently-active fracture bodies per actor and decides when to despawn them.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>After a successful spawn the caller invokes {@link #register} with the spawned bodies and a lifetime.
 *   <li>{@link #onPlaybackTick(IEntity, int)} is invoked per playback tick for an actor and despawns that actor's
 *       entry when its lifetime has expired or playback went backwards.
 * </ol>
 *
 * <h3>Despawn policy</h3>
 * <ul>
 *   <li><b>Lifetime expired</b> ({@code currentTick - spawnTick >= lifetimeTicks}, with {@code lifetimeTicks > 0})
 *       → kill all of the actor's bodies.
 *   <li><b>Tick-jumped backwards</b> ({@code currentTick < lastTickSeen}) → kill all of the actor's bodies, then
 *       also restore every block recorded in {@link BlockSnapshotRegistry}.
 * </ul>
 */
public final class FractureRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/registry");

    /** Per-actor cluster of spawned bodies. */
    public static final class FractureEntry {
        /** Held weakly: the simulator owns the bodies, and the entry keeps none of them past it. */
        public final Set<BonePhysicsBody> bodies = Collections.newSetFromMap(new WeakHashMap<>());
        /** Tick the cluster was registered with. */
        public final int spawnTick;
        /** Lifetime in ticks (0 or less = no auto-despawn). */
        public final int lifetimeTicks;
        /** Last tick we observed for this actor — used for rewind detection. */
        public int lastTickSeen;

        public FractureEntry(List<BonePhysicsBody> bodies, int spawnTick, int lifetimeTicks) {
            this.bodies.addAll(bodies);
            this.spawnTick = spawnTick;
            this.lifetimeTicks = lifetimeTicks;
            this.lastTickSeen = spawnTick;
        }
    }

    /**
     * Weak-keyed map from actor-entity → its active entry. Weak keys mean that if the actor's IEntity is GC'd the
     * entry vanishes too.
     */
    private static final Map<IEntity, FractureEntry> ENTRIES = new WeakHashMap<>();

    private FractureRegistry() {
    }

    /**
     * Registers a freshly-spawned cluster with the registry. {@code lifetimeTicks <= 0} means "never auto-despawn" —
     * the cluster lives until rewind, {@link #clearActor(IEntity)} or {@link #clearAll()}.
     */
    public static synchronized void register(IEntity actor, List<BonePhysicsBody> bodies, int spawnTick, int lifetimeTicks) {
        if (actor == null) return;
        // If there's an existing entry for this actor we ADD bodies to it instead of replacing it.
        FractureEntry existing = ENTRIES.get(actor);
        // Added bodies join the existing entry and keep its original spawnTick and lifetime, so
        // they expire together with the first cluster.
        if (existing != null) {
            existing.bodies.addAll(bodies);
        } else {
            // The actor is kept only as the map key, so the weak key can still be collected.
            ENTRIES.put(actor, new FractureEntry(bodies, spawnTick, lifetimeTicks));
        }
    }

    /**
     * Per-tick hook for one actor. Despawns the actor's bodies past their lifetime or on rewind; a rewind also
     * restores blocks.
     */
    public static synchronized void onPlaybackTick(IEntity actor, int currentTick) {
        FractureEntry entry = ENTRIES.get(actor);
        if (entry == null) return;

        // Rewind is checked against the previous value before it is overwritten. Repeating the
        // same tick is not a rewind.
        boolean rewound = currentTick < entry.lastTickSeen;
        // With spawnTick 100 and lifetime 60, the entry expires at tick 160.
        boolean expired = (entry.lifetimeTicks > 0) && (currentTick - entry.spawnTick >= entry.lifetimeTicks);
        entry.lastTickSeen = currentTick;

        if (rewound || expired) {
            String reason = rewound ? "rewind" : "lifetime";
            LOG.info("Fracture cleanup ({}): killing {} bone-bodies for actor", reason, entry.bodies.size());
            cleanup(actor, entry);
            ENTRIES.remove(actor);

            // On rewind also restore every recorded block so the world returns to its earlier state.
            if (rewound) {
                // This restores every recorded block, not just those linked to this actor.
                BlockSnapshotRegistry.restoreAll();
            }
        }
    }

    /** Force-despawn everything for {@code actor}. */
    public static synchronized void clearActor(IEntity actor) {
        FractureEntry entry = ENTRIES.remove(actor);
        if (entry != null) {
            cleanup(actor, entry);
        }
    }

    /** Despawns every registered entry, clears the simulator and restores all recorded blocks. */
    public static synchronized void clearAll() {
        // A copy is taken so the map can be cleared before cleanup runs over the entries.
        List<Map.Entry<IEntity, FractureEntry>> snapshot = new ArrayList<>(ENTRIES.entrySet());
        ENTRIES.clear();
        for (Map.Entry<IEntity, FractureEntry> entry : snapshot) {
            cleanup(entry.getKey(), entry.getValue());
        }
        BonePhysicsSimulator.clearAll();
        BlockSnapshotRegistry.restoreAll();
        LOG.info("Cleared {} fractures on world unload", snapshot.size());
    }

    /** Number of active fracture-clusters. */
    public static synchronized int activeFractureCount() {
        return ENTRIES.size();
    }

    private static void cleanup(IEntity actor, FractureEntry entry) {
        for (BonePhysicsBody b : entry.bodies) {
            // Bodies are flagged dead before the simulator drops the actor's state.
            b.dead = true;
        }
        BonePhysicsSimulator.clearActor(actor);
    }
}
