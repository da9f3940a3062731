// Stand-in for the game's finished mesh (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable
{
    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState)
    {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer()
    {
        return this.vertexBuffer.byteBuffer();
    }

    /** Own indices; null, as meshes here are drawn with the shared sequential indices. */
    public ByteBuffer indexBuffer()
    {
        return null;
    }

    public DrawState drawState()
    {
        return this.drawState;
    }

    @Override
    public void close()
    {
        this.vertexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology, IndexType indexType)
    {}
}
