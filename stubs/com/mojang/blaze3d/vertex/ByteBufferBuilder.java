// Stand-in for the game's growable vertex memory (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/**
 * Bytes are appended here; {@link #build()} hands out what was written since the last build. The
 * memory is a direct buffer that grows by copying, so results taken earlier keep their bytes.
 */
public class ByteBufferBuilder implements AutoCloseable
{
    private ByteBuffer buffer;
    private int writeOffset;
    private int buildOffset;
    private boolean closed;

    public ByteBufferBuilder(int capacity)
    {
        this.buffer = ByteBuffer.allocateDirect(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Reserves the bytes and returns their native address. */
    public long reserve(int size)
    {
        return MemoryUtil.memAddress(this.buffer, this.reserveOffset(size));
    }

    /** The bytes written since the last build, or null when there are none. */
    public Result build()
    {
        if (this.writeOffset == this.buildOffset)
        {
            return null;
        }

        Result result = new Result(this.buffer, this.buildOffset, this.writeOffset - this.buildOffset);

        this.buildOffset = this.writeOffset;

        return result;
    }

    /** Forgets what was written since the last build. */
    public void discard()
    {
        this.writeOffset = this.buildOffset;
    }

    /** Forgets everything written. */
    public void clear()
    {
        this.writeOffset = 0;
        this.buildOffset = 0;
    }

    @Override
    public void close()
    {
        this.closed = true;
    }

    /** Reserves the bytes and returns their offset in {@link #buffer()}. */
    int reserveOffset(int size)
    {
        if (this.closed)
        {
            throw new IllegalStateException("Buffer builder already closed");
        }

        if (this.buffer.capacity() - this.writeOffset < size)
        {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(this.buffer.capacity() * 2, this.writeOffset + size)).order(ByteOrder.nativeOrder());

            grown.put(0, this.buffer, 0, this.writeOffset);
            this.buffer = grown;
        }

        int offset = this.writeOffset;

        this.writeOffset += size;

        return offset;
    }

    ByteBuffer buffer()
    {
        return this.buffer;
    }

    /** A built range of bytes. */
    public static class Result implements AutoCloseable
    {
        private final ByteBuffer buffer;
        private final int offset;
        private final int length;

        private Result(ByteBuffer buffer, int offset, int length)
        {
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }

        /** The bytes, positioned at 0. */
        public ByteBuffer byteBuffer()
        {
            return this.buffer.slice(this.offset, this.length).order(ByteOrder.nativeOrder());
        }

        @Override
        public void close()
        {}
    }
}
