// Stand-in for the game's axis-aligned box (host; not rebuilt).
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB
{
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The corners may be given in any order. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** True when the boxes overlap with positive volume; touching faces do not count. */
    public boolean intersects(AABB other)
    {
        return this.minX < other.maxX && this.maxX > other.minX
            && this.minY < other.maxY && this.maxY > other.minY
            && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    /** Where the segment from one point to the other first enters the box (or its start inside it); empty when it misses. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to)
    {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {this.minX, this.minY, this.minZ};
        double[] max = {this.maxX, this.maxY, this.maxZ};
        double enter = 0D;
        double leave = 1D;

        for (int i = 0; i < 3; i++)
        {
            if (delta[i] == 0D)
            {
                if (start[i] < min[i] || start[i] > max[i])
                {
                    return Optional.empty();
                }

                continue;
            }

            double a = (min[i] - start[i]) / delta[i];
            double b = (max[i] - start[i]) / delta[i];

            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        }

        return enter > leave ? Optional.empty() : Optional.of(new Vec3(from.x + delta[0] * enter, from.y + delta[1] * enter, from.z + delta[2] * enter));
    }

    @Override
    public String toString()
    {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
