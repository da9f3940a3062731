/*
 * Walks a ray through the block grid one cell at a time and returns the first non-air block it
 * enters, with the face it crossed and the hit point, or a result typed MISS at the ray's end. The
 * camera overload feeds the camera's position and look direction into the same walk.
 */
package braridor.bbs_mod.utils;

import braridor.bbs_mod.camera.Camera;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Casts rays through the level's blocks: every block that is not air counts as a full cube.
 */
public class RayTracing
{
    public static Vec3 fromVector3d(Vector3d vector)
    {
        return new Vec3(vector.x, vector.y, vector.z);
    }

    public static Vec3 fromVector3f(Vector3f vector)
    {
        return new Vec3(vector.x, vector.y, vector.z);
    }

    /** The ray from the camera along its look direction. */
    public static BlockHitResult rayTrace(Level level, Camera camera, double distance)
    {
        return rayTrace(level, fromVector3d(camera.position), fromVector3f(camera.getLookDirection()), distance);
    }

    /**
     * The first block the ray from {@code origin} along {@code direction} enters within
     * {@code distance}; a miss (type MISS) at the ray's end when there is none.
     */
    public static BlockHitResult rayTrace(Level level, Vec3 origin, Vec3 direction, double distance)
    {
        // The direction is normalised below, so travelled is measured in blocks; a zero vector or
        // a null level yields a miss at the origin.
        double length = Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);

        if (level == null || length == 0D)
        {
            return miss(origin, direction, 0D);
        }

        double dx = direction.x / length;
        double dy = direction.y / length;
        double dz = direction.z / length;
        int x = (int) Math.floor(origin.x);
        int y = (int) Math.floor(origin.y);
        int z = (int) Math.floor(origin.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // Delta is the ray length that crosses one whole cell on that axis; an axis the ray
        // doesn't move along gets MAX_VALUE and is never stepped.
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1D / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1D / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1D / dz);
        // Max is the ray length to the first boundary on that axis, e.g. origin x 2.25 with dx 1
        // gives 3 - 2.25 = 0.75.
        double maxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - origin.x : origin.x - x) * deltaX;
        double maxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - origin.y : origin.y - y) * deltaY;
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - origin.z : origin.z - z) * deltaZ;
        double travelled = 0D;
        // Null until the first step, so the starting cell is never reported even when it is solid.
        Direction face = null;

        // Each pass tests the cell entered at travelled, then steps; a cell entered beyond
        // distance is never tested.
        while (travelled <= distance)
        {
            BlockPos pos = new BlockPos(x, y, z);

            if (face != null && !level.getBlockState(pos).isAir())
            {
                Vec3 hit = new Vec3(origin.x + dx * travelled, origin.y + dy * travelled, origin.z + dz * travelled);

                return new BlockHitResult(hit, face, pos, false);
            }

            // Crosses the nearest boundary; on a tie x gives way to y or z, and y gives way to z.
            if (maxX < maxY && maxX < maxZ)
            {
                travelled = maxX;
                maxX += deltaX;
                x += stepX;
                // The face is the side the ray came through, so moving toward +x enters by the
                // west face.
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            }
            else if (maxY < maxZ)
            {
                travelled = maxY;
                maxY += deltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            }
            else
            {
                travelled = maxZ;
                maxZ += deltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }

        return miss(origin, new Vec3(dx, dy, dz), distance);
    }

    private static BlockHitResult miss(Vec3 origin, Vec3 direction, double distance)
    {
        Vec3 end = origin.add(direction.x * distance, direction.y * distance, direction.z * distance);

        return new Miss(end, BlockPos.containing(end.x, end.y, end.z));
    }

    /** A ray that hit nothing: the game's block hit of type MISS. */
    private static class Miss extends BlockHitResult
    {
        public Miss(Vec3 location, BlockPos pos)
        {
            // Every miss carries face UP; only getType tells it apart from a hit.
            super(location, Direction.UP, pos, false);
        }

        @Override
        public HitResult.Type getType()
        {
            return HitResult.Type.MISS;
        }
    }
}
