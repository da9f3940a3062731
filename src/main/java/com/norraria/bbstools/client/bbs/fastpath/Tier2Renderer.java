/*
 * Checks, once per flush, which model groups in the pending batch have a skinned mesh with
 * vertices, and records the result without drawing anything. runScaffold takes a snapshot from
 * FastPathBatch and looks up each non-empty group's mesh through SkinnedMeshCache using the
 * group's first submission. It adds hits and misses to BBSPerfConfig weighted by how many
 * submissions the group holds. snapshot reports those counters together with the cache's own
 * summary. resetCounters zeroes them, re-arms the first-flush log and empties the mesh cache.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Tier2Renderer
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2");
    private static volatile boolean LOGGED_FIRST = false;

    private Tier2Renderer() {}

    public static void runScaffold()
    {
        Map<String, List<FastPathBatch.Submission>> snapshot = FastPathBatch.snapshotBatch();

        if (snapshot.isEmpty())
        {
            return;
        }

        int hits = 0;
        int misses = 0;
        int totalVerts = 0;
        int totalSubs = 0;
        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : snapshot.entrySet())
        {
            List<FastPathBatch.Submission> subs = entry.getValue();

            if (subs.isEmpty())
            {
                continue;
            }

            // The mesh is looked up once per group, using only the first submission's instance.
            FastPathBatch.Submission first = subs.get(0);
            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
            // A null result or one with no vertices counts as a miss.
            if (ir != null && ir.vertCount > 0)
            {
                hits++;
                totalVerts += ir.vertCount;
                // Shared counters grow by submissions, local ones by groups: a group of 5 with a
                // mesh adds 5 to tier2CacheHits but 1 to hits.
                BBSPerfConfig.tier2CacheHits += subs.size();
            }
            else
            {
                misses++;
                BBSPerfConfig.tier2CacheMisses += subs.size();
            }
            totalSubs += subs.size();
        }

        // Counted once per non-empty snapshot, even if every group in it was empty.
        BBSPerfConfig.tier2ScaffoldFlushes += 1L;

        if (!LOGGED_FIRST)
        {
            LOGGED_FIRST = true;
            LOG.info("[tier2/scaffold] FIRST flush — modelGroups={} hits={} misses={} totalVertsThisFrame={} delegatedSubs={}",
                snapshot.size(), hits, misses, totalVerts, totalSubs);
        }
    }

    public static String snapshot()
    {
        return String.format("scaffoldFlushes=%d cacheHits=%d cacheMisses=%d",
            BBSPerfConfig.tier2ScaffoldFlushes,
            BBSPerfConfig.tier2CacheHits,
            BBSPerfConfig.tier2CacheMisses)
            + "  mesh{" + SkinnedMeshCache.snapshot() + "}";
    }

    public static void resetCounters()
    {
        LOGGED_FIRST = false;
        BBSPerfConfig.tier2ScaffoldFlushes = 0L;
        BBSPerfConfig.tier2CacheHits = 0L;
        BBSPerfConfig.tier2CacheMisses = 0L;
        // The mesh cache is emptied too, so later lookups start from an empty cache.
        SkinnedMeshCache.clear();
    }
}
