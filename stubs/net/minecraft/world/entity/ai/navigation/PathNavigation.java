// Stand-in for the game's mob path planner (host; not rebuilt).
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

public abstract class PathNavigation
{
    /** The follow range of a mob, in blocks. */
    private static final float FOLLOW_RANGE = 16.0F;

    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    private float requiredPathLength = FOLLOW_RANGE;
    private PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level)
    {
        this.mob = mob;
        this.level = level;
        this.pathFinder = this.createPathFinder(this.maxVisitedNodes());
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    /** Lets paths run this far (and search 16 nodes per block of it). */
    public void setRequiredPathLength(float length)
    {
        this.requiredPathLength = length;
        this.pathFinder = this.createPathFinder(this.maxVisitedNodes());
    }

    public NodeEvaluator getNodeEvaluator()
    {
        return this.nodeEvaluator;
    }

    public void setCanFloat(boolean canFloat)
    {
        this.nodeEvaluator.setCanFloat(canFloat);
    }

    /** A path to the block, ending within {@code accuracy} blocks of it. */
    public Path createPath(BlockPos pos, int accuracy)
    {
        return this.createPath(Set.of(pos.immutable()), 8, false, accuracy, this.range());
    }

    /** Plans over the blocks within the range plus {@code regionOffset} of the mob; null when the mob can't plan now. */
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange)
    {
        if (targets.isEmpty() || this.mob.getY() < this.level.getMinY() || !this.canUpdatePath())
        {
            return null;
        }

        BlockPos origin = offsetUpward ? this.mob.blockPosition().above() : this.mob.blockPosition();
        int radius = (int) (followRange + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(this.level, origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius));

        return this.pathFinder.findPath(region, this.mob, targets, followRange, accuracy, 1.0F);
    }

    private float range()
    {
        return Math.max(FOLLOW_RANGE, this.requiredPathLength);
    }

    private int maxVisitedNodes()
    {
        return (int) (this.range() * 16.0F);
    }
}
