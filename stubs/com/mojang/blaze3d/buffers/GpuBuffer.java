// Stand-in for the game's GPU buffer (host; not rebuilt).
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable
{
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final long size;

    /**
     * This stub drops the usage flags; the game's buffer keeps them and reports them through
     * usage().
     */
    protected GpuBuffer(int usage, long size)
    {
        this.size = size;
    }

    public long size()
    {
        return this.size;
    }

    /** The whole buffer. */
    public GpuBufferSlice slice()
    {
        return new GpuBufferSlice(this, 0L, this.size);
    }

    public GpuBufferSlice slice(long offset, long length)
    {
        if (offset < 0L || length < 0L || offset + length > this.size)
        {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " is outside a buffer of " + this.size + " bytes");
        }

        return new GpuBufferSlice(this, offset, length);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
