// Stand-in for the game's integer block position (host; not rebuilt).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos
{
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block that contains the point, e.g. (1.5, -0.2, 3) gives (1, -1, 3). */
    public static BlockPos containing(double x, double y, double z)
    {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Position position)
    {
        return containing(position.x(), position.y(), position.z());
    }

    public static long asLong(int x, int y, int z)
    {
        long mask = (1L << BITS_XZ) - 1;

        return ((x & mask) << (BITS_XZ + BITS_Y)) | ((z & mask) << BITS_Y) | (y & ((1L << BITS_Y) - 1));
    }

    public static BlockPos of(long packed)
    {
        int x = (int) (packed << (64 - BITS_XZ - BITS_XZ - BITS_Y) >> (64 - BITS_XZ));
        int z = (int) (packed << (64 - BITS_XZ - BITS_Y) >> (64 - BITS_XZ));
        int y = (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));

        return new BlockPos(x, y, z);
    }

    /** Every position of the box between the two corners (inclusive); one mutable position is reused. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b)
    {
        int minX = Math.min(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX());
        int maxY = Math.max(a.getY(), b.getY());
        int maxZ = Math.max(a.getZ(), b.getZ());

        return () -> new Iterator<>()
        {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;
            private final long total = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

            @Override
            public boolean hasNext()
            {
                return this.index < this.total;
            }

            @Override
            public BlockPos next()
            {
                if (!this.hasNext())
                {
                    throw new NoSuchElementException();
                }

                long sizeX = maxX - minX + 1;
                long sizeY = maxY - minY + 1;
                long i = this.index++;

                return this.cursor.set(minX + (int) (i % sizeX), minY + (int) (i / sizeX % sizeY), minZ + (int) (i / sizeX / sizeY));
            }
        };
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public int getZ()
    {
        return this.z;
    }

    public long asLong()
    {
        return asLong(this.x, this.y, this.z);
    }

    /**
     * Always a new object; the game's offset returns this same position when all three steps are
     * zero.
     */
    public BlockPos offset(int dx, int dy, int dz)
    {
        return new BlockPos(this.x + dx, this.y + dy, this.z + dz);
    }

    public BlockPos relative(Direction direction)
    {
        return this.offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above()
    {
        return this.offset(0, 1, 0);
    }

    public BlockPos immutable()
    {
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BlockPos other && this.getX() == other.getX() && this.getY() == other.getY() && this.getZ() == other.getZ();
    }

    @Override
    public int hashCode()
    {
        return (this.getY() + this.getZ() * 31) * 31 + this.getX();
    }

    @Override
    public String toString()
    {
        return "BlockPos{x=" + this.getX() + ", y=" + this.getY() + ", z=" + this.getZ() + "}";
    }

    public static class MutableBlockPos extends BlockPos
    {
        public MutableBlockPos()
        {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z)
        {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z)
        {
            this.x = x;
            this.y = y;
            this.z = z;

            return this;
        }

        public MutableBlockPos set(BlockPos pos)
        {
            return this.set(pos.getX(), pos.getY(), pos.getZ());
        }

        @Override
        public BlockPos immutable()
        {
            return new BlockPos(this.x, this.y, this.z);
        }
    }
}
