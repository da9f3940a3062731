// Stand-in for the game's path finder: an A* search over the evaluator's nodes (host; not rebuilt).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/**
 * Runs an A* search over the evaluator's BlockPos neighbours, ranking open nodes by the cost so
 * far plus the straight-line distance to the nearest target. When the budget or the queue runs
 * out, it returns a partial path to the closest node it reached. The game's search keeps its own
 * Node objects and weighs that distance by 1.5; here the estimate is unweighted.
 */
public class PathFinder
{
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes)
    {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * The cheapest path from the mob to a target it gets within {@code accuracy} blocks
     * (Manhattan distance) of, never stepping farther than {@code maxRange} from the start and
     * looking at no more than the node budget. When no target is reached, the path ends at the
     * node closest to one and can't reach. Null when the mob stands nowhere it can walk from.
     */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier)
    {
        this.nodeEvaluator.prepare(region, mob);

        try
        {
            BlockPos start = this.nodeEvaluator.getStart();

            if (start == null || targets.isEmpty())
            {
                return null;
            }

            Map<BlockPos, Float> costs = new HashMap<>();
            Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
            Set<BlockPos> closed = new HashSet<>();
            PriorityQueue<Open> open = new PriorityQueue<>();
            int budget = (int) (this.maxVisitedNodes * searchDepthMultiplier);
            BlockPos best = start;
            double bestDistance = distance(start, targets);

            costs.put(start, 0.0F);
            open.add(new Open(start, bestDistance));

            while (!open.isEmpty() && closed.size() < budget)
            {
                BlockPos node = open.poll().pos;

                if (!closed.add(node))
                {
                    continue;
                }

                for (BlockPos target : targets)
                {
                    if (manhattan(node, target) <= accuracy)
                    {
                        return new Path(trace(cameFrom, node), target, true);
                    }
                }

                double nodeDistance = distance(node, targets);

                if (nodeDistance < bestDistance)
                {
                    best = node;
                    bestDistance = nodeDistance;
                }

                for (NodeEvaluator.Step step : this.nodeEvaluator.getNeighbors(node))
                {
                    float cost = costs.get(node) + step.cost();

                    if (closed.contains(step.pos()) || dist(step.pos(), start) >= maxRange
                        || cost >= costs.getOrDefault(step.pos(), Float.MAX_VALUE))
                    {
                        continue;
                    }

                    costs.put(step.pos(), cost);
                    cameFrom.put(step.pos(), node);
                    open.add(new Open(step.pos(), cost + distance(step.pos(), targets)));
                }
            }

            BlockPos closest = targets.iterator().next();

            for (BlockPos target : targets)
            {
                if (dist(best, target) < dist(best, closest))
                {
                    closest = target;
                }
            }

            return new Path(trace(cameFrom, best), closest, false);
        }
        finally
        {
            this.nodeEvaluator.done();
        }
    }

    private static List<BlockPos> trace(Map<BlockPos, BlockPos> cameFrom, BlockPos end)
    {
        List<BlockPos> nodes = new ArrayList<>();

        for (BlockPos node = end; node != null; node = cameFrom.get(node))
        {
            nodes.add(node);
        }

        Collections.reverse(nodes);

        return nodes;
    }

    private static double distance(BlockPos pos, Set<BlockPos> targets)
    {
        double min = Double.MAX_VALUE;

        for (BlockPos target : targets)
        {
            min = Math.min(min, dist(pos, target));
        }

        return min;
    }

    private static double dist(BlockPos a, BlockPos b)
    {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static int manhattan(BlockPos a, BlockPos b)
    {
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) + Math.abs(a.getZ() - b.getZ());
    }

    private record Open(BlockPos pos, double score) implements Comparable<Open>
    {
        @Override
        public int compareTo(Open other)
        {
            return Double.compare(this.score, other.score);
        }
    }
}
