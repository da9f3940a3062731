package com.norraria.bbstools.client.fracture;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Phase-A registry of fractured bones. For each tracked actor, holds the set
 * of bone indices that have been marked "fractured".
 *
 * <h3>Threading</h3>
 * <p>All access goes through {@code synchronized} methods. The volume is
 * low (one entry per fractured actor) so contention is a non-issue;
 * correctness wins.
 */
public final class FracturedBoneRegistry {

    /** Actor → set of fractured bone indices. WeakHashMap so despawned actors
     *  are GC'd alongside their keys. */
    private static final Map<IEntity, Set<Integer>> FRACTURED = new WeakHashMap<>();

    private FracturedBoneRegistry() {}

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Marks a single bone as fractured on the given actor. Idempotent.
     *
     * @param actor    The actor.
     * @param boneIndex The bone index; negative values are ignored.
     */
    public static synchronized void markFractured(IEntity actor, int boneIndex) {
        if (actor == null || boneIndex < 0) return;
        // The set is a HashSet, so marking the same bone twice leaves one entry.
        FRACTURED.computeIfAbsent(actor, k -> new HashSet<>()).add(boneIndex);
    }

    /**
     * Marks multiple bones as fractured on the given actor. Convenience for
     * fracture events that explode several pieces at once.
     */
    public static synchronized void markFracturedAll(IEntity actor, Iterable<Integer> boneIndices) {
        // An empty iterable still creates an empty set for the actor, and that actor then counts
        // in activeActorCount.
        if (actor == null || boneIndices == null) return;
        Set<Integer> set = FRACTURED.computeIfAbsent(actor, k -> new HashSet<>());
        for (Integer i : boneIndices) {
            // Null and negative indices are skipped one by one; the remaining indices are still
            // added.
            if (i != null && i >= 0) set.add(i);
        }
    }

    /**
     * Clears all fractures for a specific actor.
     */
    public static synchronized void clear(IEntity actor) {
        if (actor == null) return;
        // Removing the whole entry means the actor no longer counts in activeActorCount.
        FRACTURED.remove(actor);
    }

    /**
     * Clears ALL fractures for all actors.
     */
    public static synchronized void clearAll() {
        FRACTURED.clear();
    }

    /**
     * Returns true if the given bone index has been marked fractured for
     * this actor. Safe to poll every frame.
     */
    public static synchronized boolean isFractured(IEntity actor, int boneIndex) {
        // A negative index is never stored, so it always reads as not fractured.
        if (actor == null || boneIndex < 0) return false;
        Set<Integer> set = FRACTURED.get(actor);
        return set != null && set.contains(boneIndex);
    }

    /**
     * Returns an unmodifiable snapshot of all fractured bone indices for
     * this actor. Empty set if none.
     */
    public static synchronized Set<Integer> snapshot(IEntity actor) {
        if (actor == null) return Collections.emptySet();
        Set<Integer> set = FRACTURED.get(actor);
        if (set == null || set.isEmpty()) return Collections.emptySet();
        // This returns a copy, so callers can iterate it outside the lock while other threads keep
        // marking bones.
        return Collections.unmodifiableSet(new HashSet<>(set));
    }

    /** Number of actors currently tracked. Debug only. */
    public static synchronized int activeActorCount() {
        // An actor stays counted while it has any entry, even an empty set.
        return FRACTURED.size();
    }
}
