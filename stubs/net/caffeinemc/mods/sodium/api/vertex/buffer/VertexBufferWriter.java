// Stand-in for the renderer mod's raw vertex writer (host; not rebuilt; the mod is absent: no builder has a writer).
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter
{
    /** The writer of the consumer, or null when it has none. */
    static VertexBufferWriter tryOf(VertexConsumer consumer)
    {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    /** Copies count vertices of the format from the address into the buffer. */
    void push(MemoryStack stack, long address, int count, VertexFormat format);
}
