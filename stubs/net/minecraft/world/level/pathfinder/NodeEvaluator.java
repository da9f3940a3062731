// Stand-in for the game's path node evaluator (host; not rebuilt).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator
{
    protected PathNavigationRegion level;
    protected Mob mob;
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;

    public void prepare(PathNavigationRegion level, Mob mob)
    {
        this.level = level;
        this.mob = mob;
    }

    public void done()
    {
        this.level = null;
        this.mob = null;
    }

    /** The node the mob starts from, or null when it stands nowhere it can walk from. */
    public abstract BlockPos getStart();

    /** The nodes one step away from the node, each with its cost (distance plus malus). */
    public abstract List<Step> getNeighbors(BlockPos node);

    public void setCanPassDoors(boolean canPassDoors)
    {
        this.canPassDoors = canPassDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors)
    {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat)
    {
        this.canFloat = canFloat;
    }

    public record Step(BlockPos pos, float cost)
    {}
}
