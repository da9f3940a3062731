package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import braridor.bbs_mod.client.BBSRendering;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.util.ARGB;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * <p>Batches POSITION_COLOR quads of the control overlays and pushes them
 * through Sodium's VertexBufferWriter, staging them in a buffer on the native
 * memory stack.</p>
 *
 * <p>Batches nest: opening a new one flushes the enclosing one, and they must
 * be closed in reverse order.</p>
 */
public final class ControlVertexBatch implements AutoCloseable
{
    /**
     * Batching is on unless the system property bbs.controls.scalarVertices is true; while it is
     * off, begin returns null and quad always returns false, so callers write vertices themselves.
     */
    private static boolean enabled = !Boolean.getBoolean("bbs.controls.scalarVertices");
    private static ControlVertexBatch current;
    private static ByteBufferBuilder[] speicher;

    private final BufferBuilder builder;
    private final Writer writer;
    private final MemoryStack stack;
    private final ByteBuffer vertices;
    private final ControlVertexBatch previous;
    private boolean closed;

    public static ControlVertexBatch begin(BufferBuilder builder)
    {
        RenderSystem.assertOnRenderThread();

        /* Batching needs Sodium's writer, no Iris shaders, and enough room
         * left on the native stack for the staging buffer. */

        if (!enabled || !FabricLoader.getInstance().isModLoaded("sodium") || BBSRendering.isIrisShadersEnabled() || MemoryStack.stackGet().getPointer() < 16336)
        {
            // The free-stack check needs 16336 bytes, which is the 16320-byte staging buffer plus
            // 16 bytes of slack.
            return null;
        }

        // This can still be null when the builder has no Sodium writer.
        return Sodium.begin(builder);
    }

    /**
     * One reusable scratch buffer per pass, cleared on every call.
     */

    public static ByteBufferBuilder speicher(int pass)
    {
        RenderSystem.assertOnRenderThread();

        if (speicher == null)
        {
            speicher = new ByteBufferBuilder[2];
        }

        if (speicher[pass] == null)
        {
            // Each pass, 0 or 1, gets its own 1048576-byte builder on first use; any other index
            // throws.
            speicher[pass] = new ByteBufferBuilder(1048576);
        }

        // Clearing discards whatever the previous call for the same pass wrote, so that data must
        // already be used.
        speicher[pass].clear();

        return speicher[pass];
    }

    public static boolean quad(BufferBuilder builder, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, int colorA, int colorB)
    {
        ControlVertexBatch batch = current;

        // Only the innermost open batch takes quads, and only for the builder it was opened with;
        // false tells the caller to write the vertices itself.
        if (batch == null || batch.builder != builder)
        {
            return false;
        }

        // A quad is 6 vertices of 16 bytes (3 floats plus a packed color), so 96 bytes; flushing
        // first guarantees it fits.
        if (batch.vertices.remaining() < 96)
        {
            batch.flush();
        }

        // POSITION_COLOR keeps color bytes in R, G, B, A order in memory, which an ABGR int gives
        // when stored little-endian.
        int a = ARGB.toABGR(colorA);
        int b = ARGB.toABGR(colorB);

        // The buffer uses native order, so on big-endian hosts the bytes are swapped to keep the
        // same memory layout.
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN)
        {
            a = Integer.reverseBytes(a);
            b = Integer.reverseBytes(b);
        }

        ByteBuffer target = batch.vertices;

        /* A quad is written as two triangles: 1-2-3 and 1-3-4. */

        target.putFloat(x1).putFloat(y1).putFloat(z1).putInt(a);
        // Corners 1 and 4 carry colorA, corners 2 and 3 carry colorB.
        target.putFloat(x2).putFloat(y2).putFloat(z2).putInt(b);
        target.putFloat(x3).putFloat(y3).putFloat(z3).putInt(b);
        target.putFloat(x1).putFloat(y1).putFloat(z1).putInt(a);
        target.putFloat(x3).putFloat(y3).putFloat(z3).putInt(b);
        target.putFloat(x4).putFloat(y4).putFloat(z4).putInt(a);

        return true;
    }

    private ControlVertexBatch(BufferBuilder builder, Writer writer)
    {
        this.builder = builder;
        this.writer = writer;
        this.previous = current;

        /* Flush the enclosing batch before this one takes over. */

        if (this.previous != null)
        {
            this.previous.flush();
        }

        // The frame is pushed only after the enclosing batch has flushed, so frames pop in reverse
        // order of opening.
        this.stack = MemoryStack.stackPush();

        try
        {
            // 16320 bytes hold 1020 vertices, which is 170 quads per flush.
            this.vertices = this.stack.malloc(16320).order(ByteOrder.nativeOrder());
        }
        catch (Throwable failure)
        {
            // If allocation fails the frame is popped again and current still points at the
            // enclosing batch.
            this.stack.close();

            throw failure;
        }

        current = this;
    }

    private void flush()
    {
        int bytes = this.vertices.position();

        if (bytes == 0)
        {
            return;
        }

        // flip sets the position back to 0, so memAddress gives the first vertex.
        this.vertices.flip();
        // The writer takes a vertex count: 96 bytes of one quad give 6.
        this.writer.push(this.stack, MemoryUtil.memAddress(this.vertices), bytes / 16);
        this.vertices.clear();
    }

    @Override
    public void close()
    {
        if (this.closed)
        {
            return;
        }

        // Closing out of order throws before anything is flushed, and this batch stays open.
        if (current != this)
        {
            throw new IllegalStateException("Control vertex scopes must close in order");
        }

        try
        {
            this.flush();
        }
        finally
        {
            // Runs even if the push throws, so the enclosing batch becomes current again and the
            // stack frame is always released.
            current = this.previous;
            this.closed = true;
            this.stack.close();
        }
    }

    @FunctionalInterface
    private interface Writer
    {
        void push(MemoryStack stack, long address, int count);
    }

    /* Creates a batch on top of Sodium's vertex writer, or null if the builder has none. */
    private static final class Sodium
    {
        private static ControlVertexBatch begin(BufferBuilder builder)
        {
            VertexBufferWriter writer = VertexBufferWriter.tryOf(builder);

            return writer == null ? null : new ControlVertexBatch(builder, (stack, address, count) -> writer.push(stack, address, count, DefaultVertexFormat.POSITION_COLOR));
        }
    }
}
