/*
 * Keeps, per replay UUID, the last bone matrix array written and the tick it was written at, so a
 * paused replay whose tick has not moved can reuse that array. store writes both maps,
 * isPausedAndCacheValid checks without counting, and tryGet returns the array while counting a hit
 * or miss both in its own fields and in BBSPerfConfig. Lookups return nothing while
 * BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE is off, and setEnabled keeps the static paused batch flag
 * in step and empties both maps on disable.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ポーズ中の replay の bone 行列 cache。
 *
 * replay UUID ごとに「最後に書いた行列 + その時の tick」を保持し、
 * tick が変化していなければ cache 内容を再利用できる。
 */
public final class PausedReplayBoneCache implements IFeatureDebugger {

    public static final PausedReplayBoneCache INSTANCE = new PausedReplayBoneCache();

    /** replay UUID → 最後に書き込んだ bone 行列 */
    public static final Map<UUID, float[]> cached = new ConcurrentHashMap<>();
    /**
     * Kept in step with cached by store and the invalidate methods; a lookup is valid only when
     * both maps hold the UUID.
     */
    private static final Map<UUID, Integer> cachedTick = new ConcurrentHashMap<>();

    /** hit / miss カウンタ */
    public static volatile long cacheHits = 0;
    public static volatile long cacheMisses = 0;

    private PausedReplayBoneCache() {}

    /**
     * replay に対して同じ tick の cache が有効かを確認する。
     * 統計カウンタは更新しない。
     */
    public boolean isPausedAndCacheValid(UUID replay, int tick) {
        if (!BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE) return false;
        if (replay == null) return false;
        Integer t = cachedTick.get(replay);
        if (t == null) return false;
        if (t != tick) return false;
        return cached.containsKey(replay);
    }

    /**
     * bone 行列を cache から取得。tick が一致しなかったら null。
     * hit / miss の統計もここで更新する。
     */
    public float[] tryGet(UUID replay, int tick) {
        if (!BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE) return null;
        if (replay == null) return null;
        Integer t = cachedTick.get(replay);
        // A missing tick and a different tick are both misses; e.g. stored at tick 40 and asked
        // for tick 41 returns null and counts one miss.
        if (t == null || t != tick) {
            cacheMisses++;
            BBSPerfConfig.pausedBoneCacheMisses++;
            return null;
        }
        float[] arr = cached.get(replay);
        if (arr == null) {
            cacheMisses++;
            BBSPerfConfig.pausedBoneCacheMisses++;
            return null;
        }
        cacheHits++;
        BBSPerfConfig.pausedBoneCacheHits++;
        // The stored array itself is returned, so a caller that writes into it changes the cached
        // contents.
        return arr;
    }

    /** bone 行列と tick を cache に書き込む。 */
    public void store(UUID replay, int tick, float[] matrices) {
        // Null arguments are ignored; the array is kept by reference, and a later store for the
        // same UUID replaces both the array and the tick.
        if (replay == null || matrices == null) return;
        cached.put(replay, matrices);
        cachedTick.put(replay, tick);
    }

    /** 指定 replay の cache を破棄。 */
    public void invalidate(UUID replay) {
        if (replay == null) return;
        cached.remove(replay);
        cachedTick.remove(replay);
    }

    /**
     * Used by setEnabled(false); the hit and miss counters are left as they are.
     */
    public void invalidateAll() {
        cached.clear();
        cachedTick.clear();
    }

    /** 現在の cache entry 数 (status 用)。 */
    public int cachedEntryCount() {
        return cached.size();
    }

    @Override public String getName() { return "paused-bone-cache"; }
    @Override public int priority() { return 38; }
    @Override public boolean isEnabled() { return BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE; }
    @Override public void setEnabled(boolean v) {
        BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE = v;
        // 静的ポーズ batch も同じ "paused replay" 前提なので常に同時 toggle する。
        // 無効化時はこの cache の中身も破棄し、再有効化後に古い行列を使わないようにする。
        BBSPerfConfig.ENABLE_STATIC_PAUSED_BATCH = v;
        if (!v) {
            invalidateAll();
        }
    }
    @Override public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE).append('\n');
        sb.append("entries=").append(cachedEntryCount()).append('\n');
        sb.append("sister(static-paused)=").append(BBSPerfConfig.ENABLE_STATIC_PAUSED_BATCH).append('\n');
    }
    /**
     * Reads the BBSPerfConfig counters rather than cacheHits and cacheMisses; e.g. 30 hits and 10
     * misses give hitRate=75.0%.
     */
    @Override public void writeStats(StringBuilder sb) {
        long hits = BBSPerfConfig.pausedBoneCacheHits;
        long misses = BBSPerfConfig.pausedBoneCacheMisses;
        sb.append("hits=").append(hits).append('\n');
        sb.append("misses=").append(misses).append('\n');
        long total = hits + misses;
        if (total > 0) {
            double rate = 100.0 * hits / total;
            sb.append(String.format("hitRate=%.1f%%%n", rate));
        } else {
            sb.append("hitRate=n/a (no traffic yet)\n");
        }
    }
}
