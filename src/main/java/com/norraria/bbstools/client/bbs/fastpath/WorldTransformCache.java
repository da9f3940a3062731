package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Per-entity world-transform cache keyed by {@link IEntity}.
 *
 * <p>Layout is a per-entity growable array of x/y/z/yaw/pitch/headYaw/bodyYaw
 * tuples indexed by tick. Entries are held strongly and removed via
 * {@link #invalidateEntity(IEntity)}, {@link #clear()} or LRU eviction when
 * the byte budget is exceeded.
 *
 * <p>All operations are {@code synchronized} on the class.
 */
public final class WorldTransformCache
{
    public static final int FLOATS_PER_TICK = 7; // x, y, z, yaw, pitch, headYaw, bodyYaw

    /* Byte cost attributed to one stored tick; counted against the soft budget. */
    private static final int BYTES_PER_TICK = FLOATS_PER_TICK * Float.BYTES;

    private static final class Entry
    {
        float[] data = new float[0];   // 7 floats per tick, indexed by tick
        boolean[] present = new boolean[0];
        int bytes;                     // bytes attributed to this entry

        void ensure(int tick)
        {
            // For example, tick 9 needs (9 + 1) * 7 = 70 floats.
            int need = (tick + 1) * FLOATS_PER_TICK;

            if (need > this.data.length)
            {
                // Capacity at least doubles. With 8 ticks stored and tick 9 requested, it grows to
                // max(10, 16) = 16 ticks, which is 112 floats. present.length always equals
                // data.length / 7.
                int newTicks = Math.max(tick + 1, this.present.length * 2);
                float[] nd = new float[newTicks * FLOATS_PER_TICK];
                // Earlier ticks are copied over, and every new slot starts as absent (false).
                System.arraycopy(this.data, 0, nd, 0, this.data.length);

                boolean[] np = new boolean[newTicks];
                System.arraycopy(this.present, 0, np, 0, this.present.length);

                this.data = nd;
                this.present = np;
            }
        }
    }

    /* Access-ordered (accessOrder=true) so iteration order = LRU: the head of
     * the iteration is the least-recently-used entity. Cap on total bytes is
     * checked on put. */
    private static final LinkedHashMap<IEntity, Entry> CACHE = new LinkedHashMap<>(1024, 0.75f, true);

    /* Running byte total across all entries (counts put() writes only). */
    private static long totalBytes = 0L;

    private WorldTransformCache()
    {
    }

    /* Half the army-bake budget; 512 MiB when that budget is not positive. */
    private static long budget()
    {
        long b = BBSPerfConfig.ARMY_BAKE_MAX_BYTES;
        // For example, an army budget of 1 GiB gives a 512 MiB cap here.
        return b > 0 ? b / 2L : 512L * 1024L * 1024L;
    }

    /**
     * Fetch the cached entity root position + rotation block for {@code tick}.
     *
     * @param out at minimum {@link #FLOATS_PER_TICK} floats: writes
     *            {@code [x, y, z, yaw, pitch, headYaw, bodyYaw]} on hit.
     *
     * @return {@code true} if an entry exists for this exact tick and was written
     *         to {@code out}; {@code false} on miss.
     */
    public static synchronized boolean get(IEntity entity, int tick, float[] out)
    {
        if (entity == null || tick < 0)
        {
            return false;
        }

        Entry e = CACHE.get(entity);

        // A tick past the grown length and a tick that was never written are both misses.
        if (e == null || tick >= e.present.length || !e.present[tick])
        {
            BBSPerfConfig.wtBakeMisses++;
            return false;
        }

        // out must hold at least 7 floats.
        System.arraycopy(e.data, tick * FLOATS_PER_TICK, out, 0, FLOATS_PER_TICK);
        BBSPerfConfig.wtBakeHits++;

        return true;
    }

    /* Same as get() but without hit/miss perf accounting. */
    public static synchronized boolean peek(IEntity entity, int tick, float[] out)
    {
        if (entity == null || tick < 0)
        {
            return false;
        }

        Entry e = CACHE.get(entity);

        if (e == null || tick >= e.present.length || !e.present[tick])
        {
            return false;
        }

        System.arraycopy(e.data, tick * FLOATS_PER_TICK, out, 0, FLOATS_PER_TICK);

        return true;
    }

    public static synchronized boolean has(IEntity entity, int tick)
    {
        if (entity == null || tick < 0)
        {
            return false;
        }

        Entry e = CACHE.get(entity);

        // Even this query refreshes the entity's LRU position, because the map is access-ordered.
        return e != null && tick < e.present.length && e.present[tick];
    }

    /**
     * Write a cached sample for {@code tick}. Auto-resizes the per-entity
     * growable buffer if needed, then evicts least-recently-used entries
     * while over budget.
     */
    public static synchronized void put(
        IEntity entity, int tick,
        float x, float y, float z,
        float yaw, float pitch, float headYaw, float bodyYaw)
    {
        if (entity == null || tick < 0)
        {
            return;
        }

        Entry e = CACHE.get(entity);

        if (e == null)
        {
            e = new Entry();
            // A new entity goes to the most-recent end, so eviction reaches it last.
            CACHE.put(entity, e);
        }

        e.ensure(tick);

        // Bytes are counted once per tick. Overwriting a tick already present adds nothing, and
        // unwritten capacity from growth is never counted.
        if (!e.present[tick])
        {
            e.present[tick] = true;
            e.bytes += BYTES_PER_TICK;
            totalBytes += BYTES_PER_TICK;
        }

        // For example, tick 3 writes floats 21 through 27.
        int o = tick * FLOATS_PER_TICK;
        e.data[o] = x;
        e.data[o + 1] = y;
        e.data[o + 2] = z;
        e.data[o + 3] = yaw;
        e.data[o + 4] = pitch;
        e.data[o + 5] = headYaw;
        e.data[o + 6] = bodyYaw;

        BBSPerfConfig.wtBakeBytes = totalBytes;

        // Eviction runs after the write. The entity just written is at the tail, so it is removed
        // only when every other entity is already gone and the total is still over the cap.
        evictIfOverCap();
    }

    private static void evictIfOverCap()
    {
        long cap = budget();
        Iterator<Map.Entry<IEntity, Entry>> it = CACHE.entrySet().iterator();

        while (totalBytes > cap && it.hasNext())
        {
            Map.Entry<IEntity, Entry> me = it.next();

            // A whole entity is dropped at once. Single ticks are never evicted.
            totalBytes -= me.getValue().bytes;
            it.remove();
            BBSPerfConfig.wtBakeEvictions++;
        }

        BBSPerfConfig.wtBakeBytes = totalBytes;
    }

    /**
     * Drop the cached buffer for {@code entity}.
     */
    public static synchronized void invalidateEntity(IEntity entity)
    {
        if (entity == null)
        {
            return;
        }

        // Explicit removal is not counted in wtBakeEvictions.
        Entry e = CACHE.remove(entity);

        if (e != null)
        {
            totalBytes -= e.bytes;
            BBSPerfConfig.wtBakeBytes = totalBytes;
        }
    }

    /**
     * Drop everything.
     */
    public static synchronized void clear()
    {
        CACHE.clear();
        totalBytes = 0L;
        // Only the byte gauge is reset. The hit, miss and eviction counters keep their values.
        BBSPerfConfig.wtBakeBytes = 0L;
    }
}
