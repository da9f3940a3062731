/*
 * Snapshots block entities and entities as NBT compound tags. Each object is saved into a
 * TagValueOutput bound to the registry lookup, and save problems are discarded.
 */
package braridor.bbs_mod.utils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;

public class NbtSnapshotUtils
{
    public static CompoundTag ofBlockEntity(BlockEntity entity, HolderLookup.Provider lookup)
    {
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);

        // Block entity snapshots include the type id, while entity snapshots (saveWithoutId) leave
        // it out.
        entity.saveWithId(output);

        return output.buildResult();
    }

    public static CompoundTag ofEntity(Entity entity, HolderLookup.Provider lookup)
    {
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, lookup);

        entity.saveWithoutId(output);

        return output.buildResult();
    }
}
