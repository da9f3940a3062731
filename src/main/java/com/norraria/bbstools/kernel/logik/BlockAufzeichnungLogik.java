package com.norraria.bbstools.kernel.logik;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.utils.NbtSnapshotUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Aufzeichnung von Block-Aenderungen in Server-Chunks.
 */
public final class BlockAufzeichnungLogik
{
    private BlockAufzeichnungLogik()
    {}

    /**
     * Erfasst den Inhalt der Block-Entity an der Position.
     *
     * @return eine <code>CompoundTag</code>-Momentaufnahme der Block-Entity,
     *     oder <code>null</code>, wenn es keine gibt oder der Chunk nicht
     *     zu einer Server-Welt gehoert.
     */
    public static CompoundTag ersetztesBlockObjekt(Object chunkObjekt, BlockPos pos)
    {
        // Client chunks and objects that are not chunks fall through to null, so only server-side
        // block entities are captured.
        if (chunkObjekt instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel welt)
        {
            BlockEntity blockObjekt = chunk.getBlockEntity(pos);

            if (blockObjekt == null)
            {
                return null;
            }

            // The world's registry access is passed so that registry-dependent data can be encoded
            // in the snapshot.
            return NbtSnapshotUtils.ofBlockEntity(blockObjekt, welt.registryAccess());
        }

        return null;
    }

    /**
     * Meldet eine Block-Aenderung in einem Server-Chunk an die Aktionen,
     * sofern ein vorheriger Zustand bekannt ist.
     */
    public static void blockGeaendert(Object chunkObjekt, BlockPos pos, BlockState vorher, CompoundTag objekt)
    {
        // Nothing is reported without a previous state. objekt is passed on unchecked and may be
        // null.
        if (vorher != null && chunkObjekt instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel)
        {
            BBSMod.getActions().changedBlock(pos, vorher, objekt);
        }
    }
}
