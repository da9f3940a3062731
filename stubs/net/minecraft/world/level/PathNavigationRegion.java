// Stand-in for the game's block region a path is planned in (host; not rebuilt).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion
{
    private final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to)
    {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    /** The level's block inside the region, air outside it. */
    public BlockState getBlockState(BlockPos pos)
    {
        boolean inside = pos.getX() >= this.from.getX() && pos.getX() <= this.to.getX()
            && pos.getY() >= this.from.getY() && pos.getY() <= this.to.getY()
            && pos.getZ() >= this.from.getZ() && pos.getZ() <= this.to.getZ();

        return inside ? this.level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }
}
