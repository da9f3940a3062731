package com.norraria.bbstools.client.fracture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records block states that the fracture effect destroyed, so they can be
 * restored later.
 *
 * <p>All access is synchronized on the class.</p>
 *
 * <p><strong>Restore semantics:</strong> every snapshotted position is set
 * back to its snapshotted state, regardless of what is there now.</p>
 */
public final class BlockSnapshotRegistry
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/snapshot");

    /**
     * Keyed by BlockPos.asLong(), so there is one entry per position. Only touched inside the
     * synchronized static methods.
     */
    private static final Map<Long, BlockState> SNAPSHOTS = new HashMap<>();

    private BlockSnapshotRegistry()
    {}

    /**
     * Capture the current block state at {@code pos}, then set the world to
     * air at that position. Returns the previous state (for the caller's
     * own bookkeeping). If the position was already snapshotted, the stored
     * snapshot is returned and the world is left untouched.
     *
     * @return the block state that was at {@code pos} before clearing, or
     *         {@code null} if the world is unloaded / position is invalid.
     */
    public static synchronized BlockState snapshotAndRemove(BlockPos pos)
    {
        if (pos == null)
        {
            return null;
        }

        Level world = Minecraft.getInstance().level;

        if (world == null)
        {
            return null;
        }

        long key = pos.asLong();

        // First capture wins. A later call never refreshes the stored state, so restore brings
        // back what stood there before the first removal.
        if (SNAPSHOTS.containsKey(key))
        {
            return SNAPSHOTS.get(key);
        }

        BlockState original;

        try
        {
            original = world.getBlockState(pos);
        }
        catch (Throwable t)
        {
            return null;
        }

        // Air is never recorded, so restoreAll never writes to a position that was already empty.
        // A null state is passed through to the caller.
        if (original == null || original.isAir())
        {
            return original;
        }

        // Stored before the clear, so the entry exists even if setBlock throws below.
        SNAPSHOTS.put(key, original);

        // Clear the block with flags = 3 (update neighbours + send to clients).
        try
        {
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        catch (Throwable t)
        {
            LOG.debug("setBlockState(air) failed at {}: {}", pos, t.toString());
        }

        return original;
    }

    /**
     * Restore all snapshotted blocks and clear the registry. Idempotent.
     * If no world is loaded, the snapshots are just dropped.
     *
     * @return number of positions restored (or dropped when no world is loaded).
     */
    public static synchronized int restoreAll()
    {
        if (SNAPSHOTS.isEmpty())
        {
            return 0;
        }

        Level world = Minecraft.getInstance().level;

        // There is no world to write into. The entries are discarded and counted as if restored,
        // per the return contract.
        if (world == null)
        {
            int n = SNAPSHOTS.size();
            SNAPSHOTS.clear();
            return n;
        }

        int restored = 0;

        for (Map.Entry<Long, BlockState> entry : SNAPSHOTS.entrySet())
        {
            // BlockPos.of() unpacks the same long that asLong() produced.
            BlockPos pos = BlockPos.of(entry.getKey());

            try
            {
                // Always restore, regardless of what's there now.
                world.setBlock(pos, entry.getValue(), 3);
                // Only successful writes are counted. Failed positions are still removed below and
                // are never retried.
                restored++;
            }
            catch (Throwable t)
            {
                LOG.debug("restore failed at {}: {}", pos, t.toString());
            }
        }

        // Cleared after the loop rather than during it, so the map is not modified while being
        // iterated.
        SNAPSHOTS.clear();

        LOG.info("Restored {} fracture-destroyed blocks", restored);

        return restored;
    }

    /**
     * Drop all snapshots WITHOUT restoring any blocks.
     */
    public static synchronized void dropAll()
    {
        SNAPSHOTS.clear();
    }

    public static synchronized int snapshotCount()
    {
        return SNAPSHOTS.size();
    }
}
