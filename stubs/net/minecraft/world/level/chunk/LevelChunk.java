// Stand-in for the game's chunk: a 16x16 column of the level's blocks (host; not rebuilt).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk
{
    private final Level level;
    private final int x;
    private final int z;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, int x, int z)
    {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level getLevel()
    {
        return this.level;
    }

    public int getX()
    {
        return this.x;
    }

    public int getZ()
    {
        return this.z;
    }

    public BlockState getBlockState(BlockPos pos)
    {
        BlockState state = this.blocks.get(pos);

        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Puts the state at the position and returns the state that was there, or null when nothing
     * changed. Replacing the block drops the block entity there.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags)
    {
        BlockPos key = pos.immutable();
        BlockState previous = this.getBlockState(key);

        if (previous == state)
        {
            return null;
        }

        if (state.isAir())
        {
            this.blocks.remove(key);
        }
        else
        {
            this.blocks.put(key, state);
        }

        if (previous.getBlock() != state.getBlock())
        {
            this.blockEntities.remove(key);
        }

        return previous;
    }

    public BlockEntity getBlockEntity(BlockPos pos)
    {
        return this.blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity)
    {
        blockEntity.setLevel(this.level);
        this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }
}
