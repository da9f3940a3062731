package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.forms.entities.IEntity;

import org.joml.Matrix4f;

/**
 * Cache animation đã bake: mỗi cặp (entity, tick) là matrix array phẳng
 * cho một frame cụ thể. Lookup tìm thấy cache → dùng thẳng, không cần
 * tính lại.
 *
 * Nội dung giống hệt nhau được dedup qua pool dùng chung; entity có thể
 * bind vào map chung theo signature. Khi vượt cap byte, entry cũ nhất bị
 * evict theo thứ tự chèn.
 *
 * <p>Các method public truy cập state đều synchronized.</p>
 */
public final class AnimationBakeCache
{
    private AnimationBakeCache() {}

    /**
     * Matrix float-array đã bake của một (entity, tick). Nội dung được dùng
     * chung giữa tất cả entry có dữ liệu y hệt nhau. hashCode tính sẵn một
     * lần để lookup O(1).
     */
    private static final class Content
    {
        final float[] data;
        final int hash;
        /** Reference count — số entries đang map tới content này. */
        int refs;
        Content(float[] data)
        {
            this.data = data;
            /* Content hash = content-equality hash. Needs to be consistent with
             * `equals` below, since the POOL lookup uses both. */
            this.hash = Arrays.hashCode(data);
        }
        @Override public int hashCode() { return this.hash; }
        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof Content c)) return false;
            // Comparing the cached hashes first skips the array compare for most mismatches.
            return this.hash == c.hash && Arrays.equals(this.data, c.data);
        }
    }

    /** Entries: (entity, tick) -> Content (có thể trùng object với entries khác). */
    private static final Map<IEntity, Map<Integer, Content>> CACHE = new WeakHashMap<>();
    /** Pool: content đã unique -> canonical Content instance. */
    private static final Map<Content, Content> POOL = new HashMap<>();
    /** FIFO eviction queue (entity,tick keys). */
    private static final ArrayDeque<Key> LRU = new ArrayDeque<>();
    /**
     * Counts 4 bytes per float over distinct pooled Content only, so a frame shared by many
     * entries is counted once. E.g. 50 matrices = 800 floats = 3200 bytes.
     */
    private static long CACHED_BYTES = 0L;

    private static final class Key
    {
        final IEntity entity;
        final int tick;
        Key(IEntity e, int t) { this.entity = e; this.tick = t; }
    }

    // --- Cross-entity dedup by model key + sample signature ---
    /** Khoá phân lớp: model key + tổ hợp sample value. Hai actor khác entity
     *  vẫn dùng pose chung khi signature khớp. */
    public static final class SignatureKey
    {
        private final String modelKey;
        private final float[] data;
        private final int hash;
        public SignatureKey(String modelKey, float[] data)
        {
            // A null model key is normalised here so hashCode and equals never dereference null.
            this.modelKey = modelKey == null ? "" : modelKey;
            // The array is stored as given and the hash is fixed now. Callers must not mutate it
            // after building the key.
            this.data = data;
            this.hash = 31 * this.modelKey.hashCode() + Arrays.hashCode(data);
        }
        @Override public int hashCode() { return this.hash; }
        @Override public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof SignatureKey k)) return false;
            return this.hash == k.hash && this.modelKey.equals(k.modelKey) && Arrays.equals(this.data, k.data);
        }
    }

    /** Signature -> map (tick -> Content). Entity registered qua {@link #bind}
     *  điền vào cùng 1 map với entity khác share signature. */
    private static final Map<Object, Map<Integer, Content>> SIG_MAPS = new HashMap<>();

    /** Build {@link SignatureKey} — thin wrapper để caller không cần biết cấu tạo. */
    public static SignatureKey signatureOf(String modelKey, float[] sampleConcat)
    {
        return new SignatureKey(modelKey, sampleConcat);
    }

    /** Register entity to the signature's shared tick-map. All tick lookups for
     *  this entity resolve into the same map other entities with equal
     *  signature write into. No-op when entity or signature is null. */
    public static synchronized void bind(IEntity entity, Object signature)
    {
        if (entity == null || signature == null) return;
        // The first entity with a signature creates the map; later entities with an equal
        // signature get the same instance.
        Map<Integer, Content> shared = SIG_MAPS.computeIfAbsent(signature, k -> new HashMap<>());
        // A tick-map the entity baked on its own is released before it is replaced; another
        // signature's map stays with that signature.
        Map<Integer, Content> own = CACHE.get(entity);
        if (own != null && SIG_MAPS.values().stream().noneMatch(m -> m == own))
        {
            invalidateEntity(entity);
        }
        CACHE.put(entity, shared);
    }

    /** Diagnostic: number of distinct signatures in use. */
    public static synchronized int signatureGroups() { return SIG_MAPS.size(); }

    /** Opaque handle to an entity's tick-map: resolve once, then
     *  {@link #paletteOf} per tick without the entity lookup. Null when the
     *  entity has no entries. Entities sharing a signature return the SAME
     *  handle. */
    public static synchronized Object groupOf(IEntity entity)
    {
        if (entity == null) return null;
        return CACHE.get(entity);
    }

    /** Fast per-tick lookup against a {@link #groupOf} handle (no entity-map
     *  hop). Returns the baked float palette, or null when not baked yet. */
    @SuppressWarnings("unchecked")
    public static synchronized float[] paletteOf(Object group, int tick)
    {
        // The pattern check also rejects a null handle.
        if (!(group instanceof Map<?, ?> g)) return null;
        Content c = ((Map<Integer, Content>) g).get(tick);
        return c == null ? null : c.data;
    }

    /** Highest tick baked in ANY signature bucket, or -1 when empty. */
    public static synchronized int maxTick()
    {
        int m = -1;
        for (Map<Integer, Content> fm : SIG_MAPS.values())
        {
            for (Integer t : fm.keySet())
            {
                if (t != null && t > m) m = t;
            }
        }
        return m;
    }

    public static synchronized float[] get(IEntity entity, int tick)
    {
        Map<Integer, Content> frames = CACHE.get(entity);
        if (frames == null) return null;
        Content c = frames.get(tick);
        // Only hits are counted here; misses are counted in put.
        if (c != null)
        {
            BBSPerfConfig.armyBakeHits++;
            return c.data;
        }
        return null;
    }

    /**
     * Insert (entity,tick) -> content. Dedup: nếu content giống bit-for-bit
     * với một Content đã có trong pool thì dùng chung instance đó; entry cũ
     * của cùng key (nếu có) bị giảm refs. Caller không nên mutate buffer sau
     * khi put.
     */
    public static synchronized void put(IEntity entity, int tick, float[] flat)
    {
        /* Canonicalize content. `Content.equals` dùng Arrays.equals, nên một
         * buffer mới giống hệt canonical → CHUNG instance. */
        Content probe = new Content(flat);
        // probe becomes canonical only when no equal content is pooled. Bytes are added only for
        // genuinely new content.
        Content shared = POOL.get(probe);
        if (shared == null)
        {
            shared = probe;
            POOL.put(shared, shared);
            // 4 bytes per float, so one 4x4 matrix adds 64 bytes.
            CACHED_BYTES += flat.length * 4L;
            BBSPerfConfig.armyBakeUnique = POOL.size();
        }
        Map<Integer, Content> frames = CACHE.get(entity);
        if (frames == null) { frames = new HashMap<>(); CACHE.put(entity, frames); }
        Content prev = frames.put(tick, shared);
        // Re-putting the same content for the same tick returns before refs change and before a
        // second eviction key is queued.
        if (prev == shared) return;  // same key+content, refs unchanged
        if (prev != null)
        {
            // The old content is released before the new one gains a ref. They are distinct
            // objects here.
            decRef(prev);
        }
        shared.refs++;
        // Queue order is first insertion. A later get does not move the key, so eviction takes the
        // oldest put, not the least recently read.
        LRU.addLast(new Key(entity, tick));
        BBSPerfConfig.armyBakeMisses++;
        BBSPerfConfig.armyBakeFrames++;
        BBSPerfConfig.armyBakeBytes = CACHED_BYTES;
        evictIfOverCap();
    }

    private static void decRef(Content c)
    {
        if (c == null) return;
        c.refs--;
        // At zero refs the content leaves the pool and its bytes are released. Equal data put
        // later is pooled again as new content.
        if (c.refs <= 0)
        {
            POOL.remove(c);
            CACHED_BYTES -= c.data.length * 4L;
            BBSPerfConfig.armyBakeUnique = POOL.size();
        }
    }

    public static synchronized void invalidateRange(IEntity entity, int fromTick, int toTick)
    {
        Map<Integer, Content> frames = CACHE.get(entity);
        if (frames == null) return;
        // The range is inclusive at both ends. fromTick > toTick removes nothing.
        for (int t = fromTick; t <= toTick; t++)
        {
            Content removed = frames.remove(t);
            if (removed != null)
            {
                decRef(removed);
                BBSPerfConfig.armyBakeFrames--;
            }
        }
        BBSPerfConfig.armyBakeBytes = CACHED_BYTES;
    }

    public static synchronized void invalidateEntity(IEntity entity)
    {
        Map<Integer, Content> frames = CACHE.remove(entity);
        if (frames != null)
        {
            for (Content c : frames.values()) decRef(c);
            BBSPerfConfig.armyBakeFrames -= frames.size();
            // The released entries leave the map too, as a signature's map is shared with other
            // entities.
            frames.clear();
            // Clamped so the frame gauge never goes negative.
            if (BBSPerfConfig.armyBakeFrames < 0) BBSPerfConfig.armyBakeFrames = 0;
            BBSPerfConfig.armyBakeBytes = CACHED_BYTES;
        }
    }

    /**
     * Drops this entity's reference to its tick-map without touching the
     * map's entries, so a shared signature map stays intact for other
     * entities. Resets the crowd-complete flag.
     */
    public static synchronized void unbind(IEntity entity)
    {
        // The map's entries are left in place, so their pooled content keeps its refs.
        CACHE.remove(entity);
        BBSPerfConfig.crowdBakeComplete = false;
    }

    /** Number of ticks baked for an entity (0 if none). */
    public static synchronized int cachedCount(IEntity entity)
    {
        Map<Integer, Content> frames = CACHE.get(entity);
        return frames == null ? 0 : frames.size();
    }

    /**
     * First tick in {@code [0, expected)} that is NOT yet baked for this
     * entity, {@code 0} when nothing is baked, or {@code -1} when
     * {@code expected <= 0} or every tick in {@code [0, expected)} is cached.
     * Ticks at {@code >= expected} are ignored by the scan.
     */
    public static synchronized int firstUncachedTick(IEntity entity, int expected)
    {
        if (expected <= 0) return -1;
        Map<Integer, Content> frames = CACHE.get(entity);
        if (frames == null) return 0;          // nothing baked yet
        if (frames.size() >= expected) return -1;  // full coverage in common case
        for (int t = 0; t < expected; t++)
        {
            if (!frames.containsKey(t)) return t;
        }
        return -1;
    }

    /* --- Bake-progress channel --- */
    private static final Map<String, int[]> PROGRESS = new HashMap<>();

    public static synchronized void publishProgress(String uuid, int cached, int expected)
    {
        // Null uuids are ignored. The array is allocated once per uuid and then overwritten.
        if (uuid == null) return;
        int[] p = PROGRESS.get(uuid);
        if (p == null) { p = new int[2]; PROGRESS.put(uuid, p); }
        p[0] = cached;
        p[1] = expected;
    }

    /** [cached, expected] for an actor uuid, or null if never published. */
    public static synchronized int[] getProgress(String uuid)
    {
        if (uuid == null) return null;
        int[] p = PROGRESS.get(uuid);
        // Returns a copy, so callers cannot change the stored pair.
        return p == null ? null : new int[] { p[0], p[1] };
    }

    public static synchronized void clear()
    {
        CACHE.clear();
        POOL.clear();
        LRU.clear();
        PROGRESS.clear();
        SIG_MAPS.clear();
        CACHED_BYTES = 0;
        BBSPerfConfig.armyBakeFrames = 0;
        BBSPerfConfig.armyBakeBytes = 0;
        BBSPerfConfig.armyBakeUnique = 0;
        BBSPerfConfig.crowdBakeComplete = false;
    }

    private static void evictIfOverCap()
    {
        long cap = BBSPerfConfig.ARMY_BAKE_MAX_BYTES;
        // Stops when bytes are at or under the cap or the queue is empty.
        while (CACHED_BYTES > cap && !LRU.isEmpty())
        {
            Key k = LRU.pollFirst();
            Map<Integer, Content> frames = CACHE.get(k.entity);
            // A queued key can outlive its entity's tick-map after unbind, invalidateEntity or
            // garbage collection of the weak key; such keys are skipped.
            if (frames == null) continue;
            Content removed = frames.remove(k.tick);
            if (removed != null)
            {
                decRef(removed);
                BBSPerfConfig.armyBakeFrames--;
                BBSPerfConfig.armyBakeEvictions++;
                // Drops an emptied tick-map, so groupOf and get return null for a fully evicted
                // entity.
                if (frames.isEmpty()) CACHE.remove(k.entity);
            }
        }
        BBSPerfConfig.armyBakeBytes = CACHED_BYTES;
    }

    /**
     * Pack a {@link List} of {@link Matrix4f} thành float[16N] phẳng.
     */
    public static float[] flatten(List<Matrix4f> matrices)
    {
        int n = matrices.size();
        // 16 floats per 4x4 matrix, stored in JOML's column-major order. E.g. 3 matrices give
        // float[48], with matrix i at offset 16*i.
        float[] flat = new float[n * 16];
        float[] tmp = new float[16];
        for (int i = 0; i < n; i++)
        {
            matrices.get(i).get(tmp);
            System.arraycopy(tmp, 0, flat, i * 16, 16);
        }
        return flat;
    }

    /** Snapshot of the bake counters as a single line. */
    public static String snapshot()
    {
        long hits = BBSPerfConfig.armyBakeHits;
        long miss = BBSPerfConfig.armyBakeMisses;
        long total = hits + miss;
        // A percentage, 0 before any lookup. E.g. 90 hits and 10 misses give 90.0%.
        double hitRate = total == 0 ? 0.0 : (hits * 100.0) / total;
        long frames = BBSPerfConfig.armyBakeFrames;
        long unique = BBSPerfConfig.armyBakeUnique;
        // Frames per unique content, 1.0 when nothing is pooled. E.g. 400 frames over 100 unique
        // give 4.0x.
        double dedup = unique == 0 ? 1.0 : (double) frames / (double) unique;
        return String.format(
            "enabled=%s frames=%d unique=%d dedup=%.1fx bytes=%.1fMB hits=%d misses=%d hitRate=%.1f%% evictions=%d capMB=%d",
            BBSPerfConfig.ENABLE_ARMY_BAKE, frames, unique, dedup,
            BBSPerfConfig.armyBakeBytes / 1048576.0,
            hits, miss, hitRate,
            BBSPerfConfig.armyBakeEvictions,
            BBSPerfConfig.ARMY_BAKE_MAX_BYTES / 1048576L
        );
    }

    public static void resetCounters()
    {
        BBSPerfConfig.armyBakeHits = 0;
        BBSPerfConfig.armyBakeMisses = 0;
        BBSPerfConfig.armyBakeEvictions = 0;
        // armyBakeFrames / Bytes là gauge, không reset.
    }
}
