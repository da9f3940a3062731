/*
 * Ground navigation for the planning walker. It keeps the pathfinder its superclass builds, and
 * when asked for a path it searches a cube of regionRadius blocks around the mob rather than a
 * region sized by the caller's distance.
 */
package braridor.bbs_mod.film.markers;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Ground navigation that plans over a configurable region around the mob.
 */
final class TimerPlanningNavigation extends GroundPathNavigation
{
    /**
     * Used until regionRadius is called; TimerGroundPath sets it before each search.
     */
    private int regionRadius = 56;
    private PathFinder planner;

    TimerPlanningNavigation(Mob mob, Level level)
    {
        super(mob, level);
    }

    void regionRadius(int regionRadius)
    {
        this.regionRadius = regionRadius;
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes)
    {
        // Keeps the reference so createPath can call the pathfinder directly.
        this.planner = super.createPathFinder(maxVisitedNodes);

        return this.planner;
    }

    /**
     * The cube spans 2 × radius + 1 blocks per axis and starts one block higher when offsetUpward
     * is set; the distance argument is ignored and the search multiplier is fixed at 1.
     */
    @Override
    protected Path createPath(Set<BlockPos> targets, int distance, boolean offsetUpward, int accuracy, float followRange)
    {
        BlockPos origin = this.mob.blockPosition();

        if (offsetUpward) origin = origin.above();

        PathNavigationRegion region = new PathNavigationRegion(
            this.level,
            origin.offset(-this.regionRadius, -this.regionRadius, -this.regionRadius),
            origin.offset(this.regionRadius, this.regionRadius, this.regionRadius)
        );

        return this.planner.findPath(region, this.mob, targets, followRange, accuracy, 1.0F);
    }

    /**
     * Always allows planning, whatever the walker's ground or fluid state.
     */
    @Override
    protected boolean canUpdatePath()
    {
        return true;
    }
}
