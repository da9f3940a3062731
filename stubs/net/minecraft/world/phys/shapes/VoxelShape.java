// Stand-in for the game's block-space shape (host; not rebuilt).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape
{
    private final AABB bounds;

    VoxelShape(AABB bounds)
    {
        this.bounds = bounds;
    }

    public AABB bounds()
    {
        return this.bounds;
    }
}
