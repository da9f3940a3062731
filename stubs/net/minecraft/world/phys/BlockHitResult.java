// Stand-in for the game's block hit (host; not rebuilt).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult
{
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside)
    {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public BlockPos getBlockPos()
    {
        return this.blockPos;
    }

    public Direction getDirection()
    {
        return this.direction;
    }

    public boolean isInside()
    {
        return this.inside;
    }

    /**
     * Always BLOCK in this stub, unlike the game's class, which returns MISS for a miss result.
     */
    @Override
    public Type getType()
    {
        return Type.BLOCK;
    }
}
