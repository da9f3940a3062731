package com.norraria.bbstools.client.ragdoll;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global registry of all active {@code PhysicsRagdoll} instances.
 *
 * <h3>Design</h3>
 * <ul>
 *   <li><strong>Backed by a plain {@link ArrayList}</strong>, guarded by
 *       the class monitor; every accessor is {@code synchronized}.</li>
 *   <li><strong>Identity, not equality.</strong> Two {@code PhysicsRagdoll}
 *       instances might compare equal, but they represent two different
 *       replays. We use {@code ==} semantics to tell them apart.</li>
 *   <li><strong>Idempotent register.</strong> {@link #register(Object)}
 *       is a cheap no-op when the ragdoll is already present.</li>
 *   <li><strong>No weak references.</strong> Entries stay until they are
 *       removed via {@link #unregister(Object)} or {@link #clearAll()}.</li>
 * </ul>
 *
 * <h3>Stored as {@code Object}, not {@code PhysicsRagdoll}</h3>
 * <p>The registry keeps its entries as {@code List<Object>} rather than
 * typing them concretely.
 */
public final class PhysicsRagdollRegistry {

    /**
     * The logger name is the category used in logging configuration; changing it changes which
     * logger settings apply.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger("bbstools/ragdoll/registry");

    /**
     * Live set of registered ragdolls, guarded by the class monitor.
     */
    private static final List<Object> RAGDOLLS = new ArrayList<>();

    private PhysicsRagdollRegistry() {}

    /**
     * Add {@code ragdoll} to the live set if it isn't already there.
     * Safe to call from any thread; no-op for {@code null} and for
     * repeat registrations.
     */
    public static synchronized void register(Object ragdoll) {
        // Null is dropped here, so snapshot() never contains a null entry and unregister(null)
        // finds nothing to remove.
        if (ragdoll == null) return;
        // This is a linear identity scan, so register costs O(n) in live ragdolls. equals() is
        // never consulted, so two equal but distinct instances both stay.
        for (Object r : RAGDOLLS) {
            if (r == ragdoll) return;
        }
        RAGDOLLS.add(ragdoll);
        LOG.debug("[ragdoll-registry] registered ragdoll {} (total: {})",
                System.identityHashCode(ragdoll), RAGDOLLS.size());
    }

    /**
     * Snapshot of the current registered set. The returned list is a
     * fresh copy, so callers can iterate it without synchronization or
     * concurrent-modification anxiety.
     */
    public static synchronized List<Object> snapshot() {
        // The copy is made under the monitor. Later register or unregister calls do not change the
        // returned list, and edits to the list do not reach the registry.
        return new ArrayList<>(RAGDOLLS);
    }

    /**
     * Remove {@code ragdoll} from the live set. No-op when absent.
     */
    public static synchronized void unregister(Object ragdoll) {
        Iterator<Object> it = RAGDOLLS.iterator();
        while (it.hasNext()) {
            // register never stores the same instance twice, so stopping at the first identity
            // match removes the only occurrence.
            if (it.next() == ragdoll) {
                it.remove();
                break;
            }
        }
    }

    /** Drop every registered ragdoll. */
    public static synchronized void clearAll() {
        RAGDOLLS.clear();
    }

    /** Number of currently registered ragdolls. */
    public static synchronized int size() {
        return RAGDOLLS.size();
    }
}
