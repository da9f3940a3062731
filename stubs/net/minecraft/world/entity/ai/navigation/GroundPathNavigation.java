// Stand-in for the game's walking path planner (host; not rebuilt).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation
{
    public GroundPathNavigation(Mob mob, Level level)
    {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes)
    {
        if (this.nodeEvaluator == null)
        {
            this.nodeEvaluator = new WalkNodeEvaluator();
        }

        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    /** A walker plans only while it stands on the ground. */
    @Override
    protected boolean canUpdatePath()
    {
        return this.mob.onGround();
    }

    public void setCanOpenDoors(boolean canOpenDoors)
    {
        this.nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }
}
