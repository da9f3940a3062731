// Stand-in for the game's walking node evaluator (host; not rebuilt). A block other than air fills its whole cube.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.phys.AABB;

public class WalkNodeEvaluator extends NodeEvaluator
{
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** The height the mob stands at in the block: the top of the block below it. */
    public static double getFloorLevel(Level level, BlockPos pos)
    {
        BlockPos below = pos.offset(0, -1, 0);

        return level.getBlockState(below).isAir() ? below.getY() : below.getY() + 1.0D;
    }

    /** The mob's block, or the first floor below it within its fall distance. */
    @Override
    public BlockPos getStart()
    {
        BlockPos pos = this.mob.blockPosition();

        for (int drop = 0; drop <= this.mob.getMaxFallDistance(); drop++)
        {
            BlockPos feet = pos.offset(0, -drop, 0);

            if (this.getType(feet) == PathType.WALKABLE)
            {
                return feet;
            }
        }

        return null;
    }

    /** Each side: the same level, one block up (a jump) or a drop within the fall distance. */
    @Override
    public List<Step> getNeighbors(BlockPos node)
    {
        List<Step> steps = new ArrayList<>();

        for (int[] side : SIDES)
        {
            BlockPos next = this.accept(node.offset(side[0], 0, side[1]), node);

            if (next != null)
            {
                float malus = this.mob.getPathfindingMalus(this.getType(next));

                if (malus >= 0.0F)
                {
                    steps.add(new Step(next, 1.0F + malus + Math.abs(next.getY() - node.getY()) * 0.5F));
                }
            }
        }

        return steps;
    }

    private BlockPos accept(BlockPos side, BlockPos from)
    {
        PathType type = this.getType(side);

        if (type == PathType.WALKABLE)
        {
            return side;
        }

        if (type == PathType.BLOCKED)
        {
            BlockPos up = side.offset(0, 1, 0);

            return this.getType(up) == PathType.WALKABLE && this.isFree(from.offset(0, this.clearance(), 0)) ? up : null;
        }

        for (int drop = 1; drop <= this.mob.getMaxFallDistance(); drop++)
        {
            BlockPos down = side.offset(0, -drop, 0);
            PathType below = this.getType(down);

            if (below == PathType.WALKABLE)
            {
                return down;
            }

            if (below == PathType.BLOCKED)
            {
                return null;
            }
        }

        return null;
    }

    /** BLOCKED when the mob doesn't fit, WALKABLE with a floor below, OPEN in the air. */
    public PathType getType(BlockPos feet)
    {
        for (int i = 0; i < this.clearance(); i++)
        {
            if (!this.isFree(feet.offset(0, i, 0)))
            {
                return PathType.BLOCKED;
            }
        }

        return this.isFree(feet.offset(0, -1, 0)) ? PathType.OPEN : PathType.WALKABLE;
    }

    private boolean isFree(BlockPos pos)
    {
        return this.level.getBlockState(pos).isAir();
    }

    /** Whole blocks the mob's height needs. */
    private int clearance()
    {
        AABB box = this.mob.getBoundingBox();

        return Math.max(1, (int) Math.ceil(box.maxY - box.minY));
    }
}
