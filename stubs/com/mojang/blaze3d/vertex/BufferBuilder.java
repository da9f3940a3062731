// Stand-in for the game's vertex writer (host; not rebuilt): it writes the format's attributes into the memory.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer
{
    private final ByteBufferBuilder memory;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final VertexFormat.Element position;
    private final VertexFormat.Element color;
    private final VertexFormat.Element uv0;
    private final VertexFormat.Element uv1;
    private final VertexFormat.Element uv2;
    private final VertexFormat.Element normal;
    private final VertexFormat.Element lineWidth;
    private int vertices;
    private int vertex = -1;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format)
    {
        this.memory = memory;
        this.topology = topology;
        this.format = format;
        this.position = format.getElement("Position");
        this.color = format.getElement("Color");
        this.uv0 = format.getElement("UV0");
        this.uv1 = format.getElement("UV1");
        this.uv2 = format.getElement("UV2");
        this.normal = format.getElement("Normal");
        this.lineWidth = format.getElement("LineWidth");
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z)
    {
        if (!this.building)
        {
            throw new IllegalStateException("Not building");
        }

        // This stub never checks that a vertex got every element of its format, unlike the game's
        // builder, which throws when a finished vertex is missing elements; bytes that are not set
        // keep whatever the memory held.
        this.vertex = this.memory.reserveOffset(this.format.getVertexSize());
        this.vertices += 1;
        this.putFloats(this.position, x, y, z);

        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha)
    {
        if (this.has(this.color))
        {
            ByteBuffer buffer = this.memory.buffer();
            int at = this.vertex + this.color.offset();

            buffer.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }

        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v)
    {
        this.putFloats(this.uv0, u, v);

        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v)
    {
        this.putShorts(this.uv1, u, v);

        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v)
    {
        this.putShorts(this.uv2, u, v);

        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z)
    {
        if (this.has(this.normal))
        {
            ByteBuffer buffer = this.memory.buffer();
            int at = this.vertex + this.normal.offset();

            buffer.put(at, normalByte(x)).put(at + 1, normalByte(y)).put(at + 2, normalByte(z));
        }

        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width)
    {
        this.putFloats(this.lineWidth, width);

        return this;
    }

    /** The mesh of the written vertices, or null when there are none. */
    public MeshData build()
    {
        if (!this.building)
        {
            throw new IllegalStateException("Not building");
        }

        this.building = false;

        if (this.vertices == 0)
        {
            return null;
        }

        int indexCount = this.topology.indexCount(this.vertices);
        MeshData.DrawState state = new MeshData.DrawState(this.format, this.vertices, indexCount, this.topology, IndexType.least(this.vertices));

        return new MeshData(this.memory.build(), state);
    }

    public MeshData buildOrThrow()
    {
        MeshData mesh = this.build();

        if (mesh == null)
        {
            throw new IllegalStateException("BufferBuilder was empty");
        }

        return mesh;
    }

    private boolean has(VertexFormat.Element element)
    {
        if (this.vertex < 0)
        {
            throw new IllegalStateException("Not building a vertex");
        }

        return element != null;
    }

    private void putFloats(VertexFormat.Element element, float... values)
    {
        if (this.has(element))
        {
            ByteBuffer buffer = this.memory.buffer();
            int count = Math.min(values.length, element.format().components());

            for (int i = 0; i < count; i++)
            {
                buffer.putFloat(this.vertex + element.offset() + i * 4, values[i]);
            }
        }
    }

    private void putShorts(VertexFormat.Element element, int u, int v)
    {
        if (this.has(element))
        {
            ByteBuffer buffer = this.memory.buffer();
            int at = this.vertex + element.offset();

            if (element.format() == GpuFormat.RG16_SINT)
            {
                buffer.putShort(at, (short) u).putShort(at + 2, (short) v);
            }
            else
            {
                buffer.putInt(at, u).putInt(at + 4, v);
            }
        }
    }

    private static byte normalByte(float value)
    {
        return (byte) ((int) (Math.max(-1F, Math.min(1F, value)) * 127F) & 0xFF);
    }
}
