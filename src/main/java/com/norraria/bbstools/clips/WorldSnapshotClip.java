/*
 * Saves a box of blocks to a file or puts them back, as a clip action on the client's level.
 * applyClientAction resolves the file through getFile, then either has captureRegion walk the box
 * into a map holding a blocks list and writes it with DataStorageUtils, or reads that map back and
 * hands it to restore. Block entity NBT travels inside the same data: toData turns tags into the
 * editor's data types before saving, and toTag turns them back before BlockEntity.loadStatic.
 * Without a client level or a usable file name nothing happens.
 */
package com.norraria.bbstools.clips;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.data.DataStorageUtils;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.FloatType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.LongType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.mc.ValueBlockState;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.NbtSnapshotUtils;
import braridor.bbs_mod.utils.clips.Clip;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side action clip for a block region (min and max corners) and a snapshot file (under
 * {@code bbstools/snapshots} in the game directory). When the film plays the clip, capture saves
 * the region's blocks (with their block entities when that is set) to the file; otherwise the
 * blocks are restored from it, only those that changed when diff only is set.
 */
public class WorldSnapshotClip extends ActionClip
{
    /**
     * Same logger name as WorldSnapshotClipFactory, so messages from both classes appear under one
     * name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/world-snapshot");

    /**
     * Corners may be given in either order; captureRegion runs each axis from the smaller to the
     * larger value, both ends included.
     */
    public final ValueInt minX = new ValueInt("min_x", 0, -30000000, 30000000);
    /**
     * The Y bounds are declared with the range -64 to 320, narrower than the X and Z bounds.
     */
    public final ValueInt minY = new ValueInt("min_y", 0, -64, 320);
    public final ValueInt minZ = new ValueInt("min_z", 0, -30000000, 30000000);
    public final ValueInt maxX = new ValueInt("max_x", 0, -30000000, 30000000);
    public final ValueInt maxY = new ValueInt("max_y", 0, -64, 320);
    public final ValueInt maxZ = new ValueInt("max_z", 0, -30000000, 30000000);
    /**
     * A path relative to the snapshot folder; an empty name means no file, as getFile shows.
     */
    public final ValueString snapshotFile = new ValueString("snapshot_file", "");
    /**
     * Picks the mode: true writes the region to the file, false restores from it.
     */
    public final ValueBoolean capture = new ValueBoolean("capture", true);
    /**
     * Checked only in captureRegion, where block entity data is saved when it is set; restore
     * loads any block_entity entry the file holds, whatever this value is.
     */
    public final ValueBoolean restoreBlockEntities = new ValueBoolean("restore_block_entities", true);
    /**
     * Read only by restore.
     */
    public final ValueBoolean diffOnly = new ValueBoolean("diff_only", false);

    public WorldSnapshotClip()
    {
        // Registers the ten values with the clip, one add per field.
        this.add(this.minX);
        this.add(this.minY);
        this.add(this.minZ);
        this.add(this.maxX);
        this.add(this.maxY);
        this.add(this.maxZ);
        this.add(this.snapshotFile);
        this.add(this.capture);
        this.add(this.restoreBlockEntities);
        this.add(this.diffOnly);
    }

    @Override
    public boolean isClient()
    {
        // The clip reports itself as client-side, and its work runs in applyClientAction against
        // the client's level.
        return true;
    }

    /** The snapshot file, or null without a name or for a name leading out of the snapshot folder. */
    public File getFile()
    {
        String name = this.snapshotFile.get();

        // An empty name gives no file, so applyClientAction returns without doing anything.
        if (name.isEmpty())
        {
            return null;
        }

        Path root = FabricLoader.getInstance().getGameDir().resolve("bbstools/snapshots").normalize();
        // normalize folds ".." segments, so the startsWith check below sees where the name really
        // leads.
        Path path = root.resolve(name).normalize();

        // Example: "scene/a.dat" stays under the root and is used; "../x" normalizes to bbstools/x
        // outside the root, and "." normalizes to the root itself, so both give null.
        return path.startsWith(root) && !path.equals(root) ? path.toFile() : null;
    }

    @Override
    protected void applyClientAction(IEntity entity, Film film, Replay replay, int tick)
    {
        // Null when no world is loaded on the client; like a null file, this skips the action.
        Level level = Minecraft.getInstance().level;
        File file = this.getFile();

        if (level == null || file == null)
        {
            return;
        }

        try
        {
            if (this.capture.get())
            {
                // Creates the snapshots folder and any subfolders in the name before the write;
                // Files.write with default options replaces an existing file.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), DataStorageUtils.writeToBytes(this.captureRegion(level)));
            }
            else if (file.isFile() && DataStorageUtils.readFromBytes(Files.readAllBytes(file.toPath())) instanceof MapType data)
            {
                // Reached only when the file exists and its top-level data is a map; a missing
                // file or data of another shape does nothing.
                this.restore(level, data);
            }
        }
        catch (IOException e)
        {
            // Read and write failures are logged with the file and the exception text and are not
            // rethrown.
            LOG.warn("World snapshot {} failed: {}", file, e.toString());
        }
    }

    /** The region's blocks, each with its position, state and (when set) block entity data. */
    private MapType captureRegion(Level level)
    {
        ListType blocks = new ListType();
        // One ValueBlockState serves as the converter for every position: it is set to the world's
        // state, then serialized with toData.
        ValueBlockState state = new ValueBlockState("state");

        // Example: min 5 and max 2 on X cover 2 to 5, four columns. The number of entries is the
        // product of the three spans, each counting both ends.
        for (int x = Math.min(this.minX.get(), this.maxX.get()); x <= Math.max(this.minX.get(), this.maxX.get()); x++)
        {
            for (int y = Math.min(this.minY.get(), this.maxY.get()); y <= Math.max(this.minY.get(), this.maxY.get()); y++)
            {
                for (int z = Math.min(this.minZ.get(), this.maxZ.get()); z <= Math.max(this.minZ.get(), this.maxZ.get()); z++)
                {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Null when the position has no block entity.
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    MapType block = new MapType();

                    state.set(level.getBlockState(pos));
                    block.putInt("x", x);
                    block.putInt("y", y);
                    block.putInt("z", z);
                    block.put("state", state.toData());

                    if (this.restoreBlockEntities.get() && blockEntity != null)
                    {
                        // The block entity NBT is turned into data by toData so it fits in the
                        // same map as the rest of the entry.
                        block.put("block_entity", toData(NbtSnapshotUtils.ofBlockEntity(blockEntity, level.registryAccess())));
                    }

                    // Every position is stored, air included, so a restore also clears blocks
                    // placed inside the box later.
                    blocks.add(block);
                }
            }
        }

        MapType data = new MapType();

        // The top level is a map with a single blocks list, the shape applyClientAction checks for
        // before it calls restore.
        data.put("blocks", blocks);

        return data;
    }

    /** Puts the saved blocks back (with diff only, those whose state differs now). */
    private void restore(Level level, MapType data)
    {
        ValueBlockState state = new ValueBlockState("state");
        ListType blocks = data.getList("blocks");

        for (int i = 0; i < blocks.size(); i++)
        {
            // The cast expects each entry to be a map with x, y, z and state, as captureRegion
            // writes them.
            MapType block = (MapType) blocks.get(i);
            BlockPos pos = new BlockPos(block.getInt("x"), block.getInt("y"), block.getInt("z"));

            state.fromData(block.get("state"));

            // Entries whose state comes back null are skipped.
            BlockState saved = state.get();

            // Diff only compares the current block with the saved state by identity. A block
            // skipped here also keeps its current block entity, because the continue comes before
            // the block entity step.
            if (saved == null || (this.diffOnly.get() && level.getBlockState(pos) == saved))
            {
                continue;
            }

            level.setBlock(pos, saved, 3);

            if (block.get("block_entity") instanceof MapType blockEntity)
            {
                // The saved map is turned back into a CompoundTag by toTag and loaded against the
                // saved state. Blocks saved without block entity data get none added here.
                level.setBlockEntity(BlockEntity.loadStatic(pos, saved, (CompoundTag) toTag(blockEntity), level.registryAccess()));
            }
        }
    }

    /** A tag as data of the same shape. */
    private static BaseType toData(Tag tag)
    {
        // Compounds and lists recurse, so nested NBT keeps its structure.
        if (tag instanceof CompoundTag compound)
        {
            MapType map = new MapType();

            for (String key : compound.keySet())
            {
                map.put(key, toData(compound.get(key)));
            }

            return map;
        }
        else if (tag instanceof ListTag list)
        {
            ListType data = new ListType();

            for (Tag element : list)
            {
                data.add(toData(element));
            }

            return data;
        }

        else if (tag instanceof IntTag number)
        {
            // Int, long, float, double and byte tags each map onto the data type of the same
            // width.
            return new IntType(number.value());
        }
        else if (tag instanceof LongTag number)
        {
            return new LongType(number.value());
        }
        else if (tag instanceof FloatTag number)
        {
            return new FloatType(number.value());
        }
        else if (tag instanceof DoubleTag number)
        {
            return new DoubleType(number.value());
        }
        else if (tag instanceof ByteTag number)
        {
            return new ByteType(number.value());
        }
        else if (tag instanceof ShortTag number)
        {
            // Shorts widen to IntType, so toTag gives back an IntTag.
            return new IntType(number.value());
        }
        else if (tag instanceof IntArrayTag array)
        {
            // Example: the int array [1, 2] becomes a list holding IntType 1 and IntType 2.
            ListType data = new ListType();

            for (int value : array.getAsIntArray())
            {
                data.add(new IntType(value));
            }

            return data;
        }

        // Any tag not matched above is cast to a string tag.
        return new StringType(((StringTag) tag).value());
    }

    /** Data as the tag it was made from (a short comes back as an int, an int array as a list of ints). */
    private static Tag toTag(BaseType data)
    {
        // Mirrors toData branch by branch. Example: ShortTag 7 is saved as IntType 7 and comes
        // back here as IntTag 7.
        if (data instanceof MapType map)
        {
            CompoundTag compound = new CompoundTag();

            for (String key : map.keys())
            {
                compound.put(key, toTag(map.get(key)));
            }

            return compound;
        }
        else if (data instanceof ListType list)
        {
            ListTag tag = new ListTag();

            for (int i = 0; i < list.size(); i++)
            {
                // List order is kept.
                tag.add(toTag(list.get(i)));
            }

            return tag;
        }

        else if (data instanceof IntType number)
        {
            return IntTag.valueOf(number.value);
        }
        else if (data instanceof LongType number)
        {
            return LongTag.valueOf(number.value);
        }
        else if (data instanceof FloatType number)
        {
            return FloatTag.valueOf(number.value);
        }
        else if (data instanceof DoubleType number)
        {
            return DoubleTag.valueOf(number.value);
        }
        else if (data instanceof ByteType number)
        {
            return ByteTag.valueOf(number.value);
        }

        // Any data not matched above is cast to a string.
        return StringTag.valueOf(((StringType) data).value);
    }

    @Override
    protected Clip create()
    {
        // A new clip holding the constructor's default values.
        return new WorldSnapshotClip();
    }
}
