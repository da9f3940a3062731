// Stand-in for the game's block entity (host; not rebuilt).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;

public class BlockEntity
{
    private final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState blockState)
    {
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getBlockPos()
    {
        return this.worldPosition;
    }

    public BlockState getBlockState()
    {
        return this.blockState;
    }

    public void setBlockState(BlockState blockState)
    {
        this.blockState = blockState;
    }

    public Level getLevel()
    {
        return this.level;
    }

    public void setLevel(Level level)
    {
        this.level = level;
    }

    /** The block entity saved in the tag (a plain block entity keeps no data of its own here). */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries)
    {
        return new BlockEntity(pos, state);
    }

    /** Writes the id of the block it belongs to, its position and its own data. */
    public void saveWithId(ValueOutput output)
    {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this.blockState.getBlock());

        output.putString("id", id == null ? "" : id.toString());
        output.putInt("x", this.worldPosition.getX());
        output.putInt("y", this.worldPosition.getY());
        output.putInt("z", this.worldPosition.getZ());
        this.saveAdditional(output);
    }

    protected void saveAdditional(ValueOutput output)
    {}
}
