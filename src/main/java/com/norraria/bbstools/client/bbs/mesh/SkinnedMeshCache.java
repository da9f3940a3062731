package com.norraria.bbstools.client.bbs.mesh;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of {@link SkinnedMeshIR}s keyed by {@link ModelInstance#id}.
 *
 * <p>Once constructed, an IR stays cached until {@link #clear()}.
 *
 * <p>Build failures are remembered to avoid retry storms — a model that the
 * converter can't process (e.g., BOBJ asset) is marked as "failed" and
 * {@link #getOrBuild(ModelInstance)} returns null silently for it.
 */
public final class SkinnedMeshCache
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/mesh/cache");

    /** Builds keyed by ModelInstance.id. */
    private static final ConcurrentHashMap<String, SkinnedMeshIR> CACHE = new ConcurrentHashMap<>();

    /** Model IDs that failed conversion — these never get retried until
     *  {@link #clear()}. */
    private static final ConcurrentHashMap<String, Boolean> FAILED = new ConcurrentHashMap<>();

    private SkinnedMeshCache()
    {
    }

    /**
     * Look up or build the IR for {@code instance}. Returns null if:
     *  - the instance, its id or its model is null
     *  - the underlying Model type isn't supported by {@link CubicToSkinnedConverter}
     *  - a previous attempt for this id failed
     *
     * Otherwise returns a non-null {@link SkinnedMeshIR}.
     */
    public static SkinnedMeshIR getOrBuild(ModelInstance instance)
    {
        if (instance == null || instance.id == null || instance.model == null)
        {
            return null;
        }

        String id = instance.id;

        // The cache is checked before FAILED, so a cached id never consults the failure set.
        SkinnedMeshIR existing = CACHE.get(id);

        if (existing != null)
        {
            return existing;
        }

        /* Skip retries on previously-failed ids. */
        if (FAILED.getOrDefault(id, Boolean.FALSE))
        {
            return null;
        }

        long startNs = System.nanoTime();

        try
        {
            // No lock is held around the build. Concurrent calls for one id may each build, and
            // the last put wins.
            SkinnedMeshIR built = build(id, instance.model);

            // A null result (BOBJ or an unknown type) is marked failed but not counted in
            // tier2MeshBuildFailures. Only thrown errors are counted there.
            if (built == null)
            {
                FAILED.put(id, Boolean.TRUE);

                return null;
            }

            // An IR with vertCount 0 from the converter is cached as a success, not as a failure.
            CACHE.put(id, built);
            BBSPerfConfig.tier2MeshesBuilt++;
            BBSPerfConfig.tier2MeshBuildNsAccum += (System.nanoTime() - startNs);

            return built;
        }
        catch (Throwable t)
        {
            LOG.warn("[mesh-cache] build threw for id={}: {}", id, t.toString(), t);

            FAILED.put(id, Boolean.TRUE);
            BBSPerfConfig.tier2MeshBuildFailures++;

            return null;
        }
    }

    private static SkinnedMeshIR build(String id, IModel model)
    {
        if (model instanceof Model cubic)
        {
            return CubicToSkinnedConverter.convert(id, cubic);
        }

        if (model instanceof BOBJModel)
        {
            /* BOBJ meshes are not converted. */
            return null;
        }

        /* Unknown IModel subtype — not converted. */
        return null;
    }

    /* === diagnostics === */

    public static int cacheSize() { return CACHE.size(); }

    public static int failedCount() { return FAILED.size(); }

    public static void clear()
    {
        CACHE.clear();
        FAILED.clear();

        // clear() also resets the build counters, so averages restart from zero.
        BBSPerfConfig.tier2MeshesBuilt = 0L;
        BBSPerfConfig.tier2MeshBuildFailures = 0L;
        BBSPerfConfig.tier2MeshBuildNsAccum = 0L;
    }

    /** Aggregate snapshot of cache and build statistics. */
    public static String snapshot()
    {
        // Integer division. For example, 3 builds totalling 10,000,000 ns give 3,333,333 ns per
        // build, which is reported as 3 ms.
        long avgBuildMs = (BBSPerfConfig.tier2MeshesBuilt == 0)
            ? 0
            : (BBSPerfConfig.tier2MeshBuildNsAccum / BBSPerfConfig.tier2MeshesBuilt) / 1_000_000L;

        long totalVerts = 0;
        long totalBytes = 0;

        // The iteration is weakly consistent, so builds added concurrently may or may not be
        // included.
        for (SkinnedMeshIR ir : CACHE.values())
        {
            totalVerts += ir.vertCount;
            totalBytes += ir.byteSize();
        }

        return String.format(
            "cached=%d failed=%d builds=%d avgBuildMs=%d totalVerts=%d totalKB=%d",
            CACHE.size(),
            FAILED.size(),
            BBSPerfConfig.tier2MeshesBuilt,
            avgBuildMs,
            totalVerts,
            totalBytes / 1024);
    }
}
