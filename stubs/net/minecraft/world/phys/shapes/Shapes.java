// Stand-in for the game's shape factory (host; not rebuilt).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes
{
    private Shapes()
    {}

    public static VoxelShape create(AABB box)
    {
        return new VoxelShape(box);
    }
}
