// Stand-in for the game's block state (host; not rebuilt).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;

/**
 * Carries no properties; getSeed returns the packed position, where the game hashes it.
 */
public class BlockState
{
    private final Block block;

    public BlockState(Block block)
    {
        this.block = block;
    }

    public Block getBlock()
    {
        return this.block;
    }

    public SoundType getSoundType()
    {
        return this.block.getSoundType();
    }

    public boolean is(Block block)
    {
        return this.block == block;
    }

    /** The seed of the position's random model variant. */
    public long getSeed(BlockPos pos)
    {
        return pos.asLong();
    }

    public boolean isAir()
    {
        return this.block == Blocks.AIR;
    }

    @Override
    public String toString()
    {
        return this.block.toString();
    }
}
