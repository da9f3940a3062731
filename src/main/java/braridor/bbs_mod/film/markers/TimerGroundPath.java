/*
 * Plans a walking route from the player to a goal using vanilla ground pathfinding. The search
 * runs through a mob that copies the player's size, step height and fall distance and uses
 * TimerPlanningNavigation over a region sized to the goal distance. Goals that are non-finite,
 * farther than MAX_DISTANCE, or in a region with an unloaded chunk fail before any search. The
 * Result holds either points lifted just above each node's floor or an empty list with an error
 * message.
 */
package braridor.bbs_mod.film.markers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Bounded, walkable-only route planning for client-side guidance.
 */
public final class TimerGroundPath
{
    /**
     * Limit in blocks on the straight-line goal distance, on the region radius before its margin,
     * and on the path length asked of the navigation.
     */
    public static final int MAX_DISTANCE = 48;

    private TimerGroundPath()
    {}

    /** Planned route points or an error message. */
    public static record Result(List<Vec3> points, String error)
    {
        public Result
        {
            points = List.copyOf(points);
        }
    }

    public static Result find(ClientLevel level, Player player, Vec3 goal)
    {
        Vec3 start = player.position();

        if (!Double.isFinite(goal.x) || !Double.isFinite(goal.y) || !Double.isFinite(goal.z))
        {
            return error("Invalid marker position");
        }

        if (start.distanceTo(goal) > MAX_DISTANCE) return error("Marker is beyond " + MAX_DISTANCE + " blocks; move closer");

        BlockPos origin = player.blockPosition();
        // Radius is the distance rounded up plus 8, clamped to 16..48, plus an 8-block margin.
        // Example: a goal 5 blocks away gives max(16, 13) = 16, then 24; a goal 45 away gives 53,
        // clamped to 48, then 56.
        int radius = Math.min(MAX_DISTANCE, Math.max(16, (int) Math.ceil(start.distanceTo(goal)) + 8)) + 8;

        /* Bail out early if any chunk in the search area isn't loaded */
        for (int chunkX = (origin.getX() - radius) >> 4; chunkX <= (origin.getX() + radius) >> 4; chunkX++)
            for (int chunkZ = (origin.getZ() - radius) >> 4; chunkZ <= (origin.getZ() + radius) >> 4; chunkZ++)
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
                    return error("Route needs loaded terrain; wait or increase render distance");

        Walker actor = new Walker(level, player);
        // The cast holds because Walker.createNavigation returns a TimerPlanningNavigation.
        TimerPlanningNavigation navigation = (TimerPlanningNavigation) actor.getNavigation();
        navigation.setRequiredPathLength(MAX_DISTANCE);
        navigation.regionRadius(radius);
        navigation.setCanFloat(false);
        navigation.setCanOpenDoors(false);
        navigation.getNodeEvaluator().setCanPassDoors(true);

        // Accuracy 0 asks for the goal's own block, and canReach rejects paths that stop short of
        // it.
        Path path = navigation.createPath(BlockPos.containing(goal), 0);

        if (path == null || !path.canReach()) return error("No safe walking route to marker (or search budget exhausted)");

        List<Vec3> points = new ArrayList<>();

        /* Each point sits slightly above the floor level of its node */
        for (int index = 0; index < path.getNodeCount(); index++)
        {
            BlockPos node = path.getNodePos(index);
            double floor = WalkNodeEvaluator.getFloorLevel(level, node);
            Vec3 blockPos = path.getEntityPosAtNode(actor, index);

            // x and z come from the entity position at each node; the 0.04 lift keeps the drawn
            // line just above the floor surface.
            points.add(new Vec3(blockPos.x, floor + 0.04D, blockPos.z));
        }

        return new Result(points, "");
    }

    private static Result error(String reason)
    {
        return new Result(List.of(), reason);
    }

    /**
     * Pathfinding mob that is never added to the level; it uses the pig entity type but reports
     * the player's dimensions, step height and fall distance.
     */
    private static final class Walker extends Mob
    {
        private EntityDimensions dimensions;
        private float step;
        private int fall;

        private Walker(ClientLevel level, Player player)
        {
            super(EntityTypes.PIG, level);
            this.dimensions = player.getDimensions(player.getPose());
            this.step = player.maxUpStep();
            this.fall = player.getMaxFallDistance();
            // Turns off the mob's own AI so it doesn't act on its own.
            this.setNoAi(true);
            // Runs after the fields are set so the copied player dimensions take effect;
            // getDefaultDimensions falls back to a 0.6 by 1.8 box while dimensions is still null.
            this.refreshDimensions();
            this.setPos(player.position());
            this.setOnGround(player.onGround());

            /* Block every path type that has a malus, as well as water */
            for (PathType type : PathType.values())
                if (type.getMalus() > 0.0F || type == PathType.WATER || type == PathType.WATER_BORDER)
                    this.setPathfindingMalus(type, -1.0F);
        }

        @Override
        protected EntityDimensions getDefaultDimensions(Pose pose)
        {
            return dimensions == null ? EntityDimensions.scalable(0.6F, 1.8F) : dimensions;
        }

        @Override
        protected PathNavigation createNavigation(Level level)
        {
            return new TimerPlanningNavigation(this, level);
        }

        @Override
        public float maxUpStep()
        {
            return step;
        }

        @Override
        public int getMaxFallDistance()
        {
            return fall;
        }
    }
}
