// Stand-in for the game's planned path (host; not rebuilt).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Path
{
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached)
    {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** False for a partial path that ends short of the target. */
    public boolean canReach()
    {
        return this.reached;
    }

    public BlockPos getTarget()
    {
        return this.target;
    }

    public int getNodeCount()
    {
        return this.nodes.size();
    }

    public BlockPos getNodePos(int index)
    {
        return this.nodes.get(index);
    }

    /** Where the entity stands on the node: the node's block corner moved by half the entity's width, rounded up to blocks. */
    public Vec3 getEntityPosAtNode(Entity entity, int index)
    {
        BlockPos node = this.nodes.get(index);
        AABB box = entity.getBoundingBox();
        double offset = (int) (box.maxX - box.minX + 1.0D) * 0.5D;

        return new Vec3(node.getX() + offset, node.getY(), node.getZ() + offset);
    }
}
