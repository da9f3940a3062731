package com.norraria.bbstools.client.perf;

import com.norraria.bbstools.perf.BBSPerfConfig;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>GPU-side cost of the world render via {@code GL_TIMESTAMP} queries issued at the Fabric
 * {@link LevelRenderEvents#START_MAIN}/{@link LevelRenderEvents#END_MAIN} pair.
 * Double-buffered: each frame reads the previous frame's result only when it is available,
 * so the render thread is not stalled.
 *
 * <p>Writes {@link BBSPerfConfig#worldGpuUs}. Any GL failure disables the timer.
 */
public final class WorldGpuTimer {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/world-gpu");

    /**
     * Two slots per query. One is written this frame, and the other holds the previous frame's
     * timestamps for reading.
     */
    private static final int[] START_Q = new int[2];
    private static final int[] END_Q   = new int[2];
    private static final boolean[] WRITTEN = new boolean[2];
    private static boolean generated;
    private static int slot;
    private static boolean registered;

    private WorldGpuTimer() { }

    public static void register() {
        // Prevents a second call from registering duplicate listeners.
        if (registered) return;
        registered = true;

        LevelRenderEvents.START_MAIN.register((LevelRenderEvents.StartMain) ctx -> {
            if (!BBSPerfConfig.ENABLE_WORLD_GPU_TIMER) return;
            try {
                ensureQueries();
                // Must run before this frame's START write. The previous END flipped "slot", so
                // slot ^ 1 is the pair completed last frame.
                readPreviousResult();          // fill worldGpuUs from the older slot
                GL33C.glQueryCounter(START_Q[slot], GL33C.GL_TIMESTAMP);
            } catch (Throwable t) {
                // Any failure turns the timer flag off, and nothing in this class turns it back
                // on.
                BBSPerfConfig.ENABLE_WORLD_GPU_TIMER = false;
                LOG.warn("[world-gpu] disabled after START failure: {}", t.toString());
            }
        });

        LevelRenderEvents.END_MAIN.register((LevelRenderEvents.EndMain) ctx -> {
            // END is skipped until START has generated query ids, so it never writes to an
            // ungenerated id.
            if (!BBSPerfConfig.ENABLE_WORLD_GPU_TIMER || !generated) return;
            try {
                GL33C.glQueryCounter(END_Q[slot], GL33C.GL_TIMESTAMP);
                // Marks the slot as holding both timestamps. On the first frame the other slot is
                // unwritten and the read is skipped.
                WRITTEN[slot] = true;
                // The flip happens after END, so the next frame's START writes the other slot.
                slot ^= 1;                     // next frame uses the other slot
            } catch (Throwable t) {
                BBSPerfConfig.ENABLE_WORLD_GPU_TIMER = false;
                LOG.warn("[world-gpu] disabled after END failure: {}", t.toString());
            }
        });

        LOG.info("[world-gpu] registered — GL_TIMESTAMP world-render GPU timer (read BBSPerfConfig.worldGpuUs)");
    }

    private static void ensureQueries() {
        if (generated) return;
        for (int i = 0; i < 2; i++) {
            START_Q[i] = GL15C.glGenQueries();
            END_Q[i]   = GL15C.glGenQueries();
        }
        generated = true;
    }

    private static void readPreviousResult() {
        int prev = slot ^ 1;
        if (!WRITTEN[prev]) return;
        int availStart = GL15C.glGetQueryObjecti(START_Q[prev], GL15C.GL_QUERY_RESULT_AVAILABLE);
        int availEnd = GL15C.glGetQueryObjecti(END_Q[prev], GL15C.GL_QUERY_RESULT_AVAILABLE);
        // Both results must be ready. Otherwise worldGpuUs keeps its last value rather than
        // blocking the render thread.
        if (availStart != 1 || availEnd != 1) {
            return;                            // not ready — keep last good value
        }
        long s = GL33C.glGetQueryObjecti64(START_Q[prev], GL15C.GL_QUERY_RESULT);
        long e = GL33C.glGetQueryObjecti64(END_Q[prev], GL15C.GL_QUERY_RESULT);
        long ns = e - s;
        // Negative differences are discarded.
        if (ns >= 0) {
            // Converts nanoseconds to microseconds with truncation. For example, 4,250,900 ns
            // becomes 4250 µs.
            BBSPerfConfig.worldGpuUs = ns / 1000L;
            BBSPerfConfig.worldGpuFrames++;
        }
    }
}
