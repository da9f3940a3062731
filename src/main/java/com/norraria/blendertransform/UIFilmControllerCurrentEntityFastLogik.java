package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;

/**
 * Current-replay index resolution with a cached (replay, index, size) triple,
 * avoiding the linear {@code List.indexOf()} scan while the same replay stays
 * selected.
 */
public final class UIFilmControllerCurrentEntityFastLogik {

    private UIFilmControllerCurrentEntityFastLogik() {}

    /**
     * Fast-path replay index resolution with cache.
     *
     * <p>The cached replay, index and list size are passed in by the caller.
     * When {@code ENABLE_CURRENT_ENTITY_CACHE} is OFF, we bypass the cache
     * and run the original {@code indexOf}.</p>
     */
    public static int resolveIndex(List<?> list, Object replay,
                                   Object cachedReplay, int cachedIdx, int cachedSize) {
        // Publish the current replay and its UUID to the config.
        if (replay instanceof Replay r) {
            // This is published before the kill-switch check, so it happens in both modes.
            BBSPerfConfig.currentReplay = r;
            try { BBSPerfConfig.currentReplayUuid = r.uuid.get(); } catch (Throwable ignored) {}
        }

        // Kill-switch: bypass the cache, run the verbatim original scan.
        if (!BBSPerfConfig.ENABLE_CURRENT_ENTITY_CACHE) {
            return list.indexOf(replay);
        }

        int size = list.size();
        // A hit needs the same object, the same size, an index in range, and the list still
        // holding the replay at that index. Same-size reorders therefore miss.
        if (replay == cachedReplay
                && size == cachedSize
                && cachedIdx >= 0 && cachedIdx < size
                && list.get(cachedIdx) == replay) {
            BBSPerfConfig.currentEntityCacheHits++;
            return cachedIdx;
        }

        int idx = -1;
        // Identity scan first.
        for (int i = 0; i < size; i++) {
            if (list.get(i) == replay) {
                idx = i;
                break;
            }
        }
        // Fall back to indexOf, which consults equals().
        if (idx < 0) idx = list.indexOf(replay);
        // Counted as a miss even when the replay is not in the list.
        BBSPerfConfig.currentEntityCacheMisses++;
        return idx;
    }

    /** Publishes the resolved current entity to {@link BBSPerfConfig#currentEntityRef}. */
    public static void publishCurrentEntity(Object resolvedEntity) {
        BBSPerfConfig.currentEntityRef = resolvedEntity;
    }
}
