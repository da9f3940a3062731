// Stand-in for the game's writer of std140 uniform blocks (host; not rebuilt).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

public final class Std140Builder
{
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    /** A builder writing into a block of the given size allocated on the stack. */
    public static Std140Builder onStack(MemoryStack stack, int size)
    {
        return new Std140Builder(stack.calloc(size));
    }

    /** A vec3 takes 16 bytes (aligned like a vec4). */
    public Std140Builder putVec3(Vector3fc vector)
    {
        this.align(16);
        this.buffer.putFloat(vector.x()).putFloat(vector.y()).putFloat(vector.z()).putFloat(0F);

        return this;
    }

    /** The written block, flipped for reading. */
    public ByteBuffer get()
    {
        return this.buffer.flip();
    }

    private void align(int alignment)
    {
        int position = this.buffer.position();
        int padded = (position + alignment - 1) / alignment * alignment;

        this.buffer.position(padded);
    }
}
