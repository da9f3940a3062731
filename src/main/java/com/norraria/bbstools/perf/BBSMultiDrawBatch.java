package com.norraria.bbstools.perf;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

/**
 * Accumulates {@code (firstIndex, count, baseVertex)} draw commands into
 * native scratch buffers (32-byte aligned, allocated via
 * {@link MemoryUtil#nmemAlignedAlloc}), then issues a single
 * {@code glMultiDrawElementsBaseVertex} on {@link #flush()}.
 *
 * <h2>Requirements</h2>
 * {@code GL43.glMultiDrawElementsBaseVertex} requires:
 * <ul>
 *   <li>{@code GL_ELEMENT_ARRAY_BUFFER} bound; all commands index into it
 *       with unsigned int indices, drawn as triangles.</li>
 *   <li>{@code indices} — byte offsets into the bound element buffer,
 *       one per command.</li>
 *   <li>{@code counts}, {@code baseVertices} — {@link IntBuffer}s per spec.</li>
 * </ul>
 *
 * <h2>Capacity model</h2>
 * The batch owns three growable scratch buffers. When {@link #add}
 * overflows the current capacity, the buffers are doubled.
 *
 * <h2>Lifecycle</h2>
 * <pre>
 * BBSMultiDrawBatch batch = new BBSMultiDrawBatch();   // allocates scratch
 * ...
 * batch.clear();                                       // reset count (no realloc)
 * for (Mesh m : meshes) batch.add(m.offset, m.count, m.baseVertex);
 * batch.flush();                                       // 1× glMultiDrawElementsBaseVertex
 * </pre>
 */
public final class BBSMultiDrawBatch
{
    private static final int INITIAL_CAPACITY = 64;
    private static final int ALIGNMENT        = 32;

    /** Scratch buffers — addresses of native memory. */
    private long pElementPointer;   // byte offsets per draw
    private long pElementCount;     // indices per draw
    private long pBaseVertex;       // base vertex per draw
    private int n;                  // current number of commands
    private int capacity;           // current scratch capacity (grows by doubling)

    public BBSMultiDrawBatch()
    {
        this.capacity = INITIAL_CAPACITY;
        this.n = 0;
        /* 32-byte aligned scratch buffers. */
        this.pElementPointer = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, (long) capacity * org.lwjgl.PointerBuffer.POINTER_SIZE);
        this.pElementCount   = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, capacity * 4L);
        this.pBaseVertex     = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, capacity * 4L);
    }

    public void add(int firstIndex, int indexCount, int baseVertex)
    {
        // Grows before writing, so the 65th add doubles capacity from 64 to 128.
        if (n >= capacity)
        {
            grow();
        }
        /* Layout per slot (matches IntBuffer & byte arithmetic for pointers). */
        long off = n * 4L;
        MemoryUtil.memPutInt(pElementCount + off, indexCount);
        MemoryUtil.memPutInt(pBaseVertex + off, baseVertex);
        /* Convert firstIndex (in elements of type uint32) to a byte offset. */
        long byteOff = (long) firstIndex * 4L;
        // With an element buffer bound, GL reads each pointer value as a byte offset into that
        // buffer.
        MemoryUtil.memPutAddress(pElementPointer + (long) n * PointerBuffer.POINTER_SIZE, byteOff);
        n++;
    }

    public void flush()
    {
        // Nothing to draw, so no GL call and no counter change.
        if (n == 0)
        {
            return;
        }
        /* Buffer views over the native scratch memory. */
        IntBuffer counts = MemoryUtil.memIntBuffer(pElementCount, n);
        IntBuffer baseVertices = MemoryUtil.memIntBuffer(pBaseVertex, n);
        /* Byte offsets into the bound element buffer, one per command. */
        PointerBuffer indices = MemoryUtil.memPointerBuffer(pElementPointer, n);
        GL43.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, counts, GL11.GL_UNSIGNED_INT, indices, baseVertices);
        // Flush leaves n unchanged; call clear to start a new batch, or a second flush draws the
        // same commands again.
        BBSPerfConfig.multiDrawCalls++;
        BBSPerfConfig.multiDrawCommandsConsolidated += n;
    }

    public void clear()
    {
        // Keeps the scratch buffers and capacity; later adds overwrite slots from 0.
        n = 0;
    }

    public int size()
    {
        return n;
    }

    /** Grow scratch buffers to 2× capacity: allocate, copy, free the old ones. */
    private void grow()
    {
        int newCap = capacity * 2;
        long newElemPtr = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, (long) newCap * PointerBuffer.POINTER_SIZE);
        long newElemCnt = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, newCap * 4L);
        long newBaseVtx = MemoryUtil.nmemAlignedAlloc(ALIGNMENT, newCap * 4L);

        // Copies only the old capacity; the new tail stays unset until add writes it, and flush
        // reads only the first n slots.
        MemoryUtil.memCopy(pElementPointer, newElemPtr, (long) capacity * PointerBuffer.POINTER_SIZE);
        MemoryUtil.memCopy(pElementCount, newElemCnt, capacity * 4L);
        MemoryUtil.memCopy(pBaseVertex, newBaseVtx, capacity * 4L);

        // Memory from nmemAlignedAlloc must be released with nmemAlignedFree.
        MemoryUtil.nmemAlignedFree(pElementPointer);
        MemoryUtil.nmemAlignedFree(pElementCount);
        MemoryUtil.nmemAlignedFree(pBaseVertex);

        pElementPointer = newElemPtr;
        pElementCount = newElemCnt;
        pBaseVertex = newBaseVtx;
        capacity = newCap;
    }
}
