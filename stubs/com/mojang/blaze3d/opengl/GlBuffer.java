// Stand-in for the game's OpenGL buffer (host; not rebuilt).
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;

/**
 * With a GL context the contents live in a GL buffer object; without one (headless, handle 0)
 * they are kept in memory.
 */
public class GlBuffer extends GpuBuffer
{
    protected final int handle;
    private final ByteBuffer data;
    private boolean closed;

    public GlBuffer(int usage, long size, int handle)
    {
        super(usage, size);

        this.handle = handle;
        this.data = handle == 0 ? ByteBuffer.allocate(Math.toIntExact(size)) : null;
    }

    /** The GL buffer name; 0 without a GL context. */
    public int handle()
    {
        return this.handle;
    }

    /** Writes the remaining bytes of the source at the offset. */
    public void write(long offset, ByteBuffer source)
    {
        if (this.closed)
        {
            throw new IllegalStateException("Buffer already closed");
        }

        if (offset < 0L || offset + source.remaining() > this.size())
        {
            throw new IllegalArgumentException("Writing " + source.remaining() + " bytes at " + offset + " overflows a buffer of " + this.size() + " bytes");
        }

        if (this.handle != 0)
        {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.handle);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, source);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }
        else
        {
            this.data.put((int) offset, source, source.position(), source.remaining());
        }
    }

    @Override
    public boolean isClosed()
    {
        return this.closed;
    }

    @Override
    public void close()
    {
        if (this.closed)
        {
            return;
        }

        this.closed = true;

        if (this.handle != 0)
        {
            GL15.glDeleteBuffers(this.handle);
        }
    }
}
