package com.norraria.bbstools.client.campreview;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-clip-viewport {@link TextureTarget} pool. Framebuffers are
 * created on demand per id and freed after staying idle for
 * {@link #IDLE_FRAMES_BEFORE_FREE} frames.
 */
public final class ClipViewportFramebuffers {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/viewport-fb");

    /** Pre-allocated framebuffer dimensions per slot. */
    private static final int DEFAULT_W = 640;
    private static final int DEFAULT_H = 360;

    /** Frames a clip viewport must be idle before its FB is freed. */
    private static final int IDLE_FRAMES_BEFORE_FREE = 60;

    /**
     * FBS and IDLE_TICKS share keys. Both are filled in get and cleared together in garbageCollect
     * and disposeAll.
     */
    private static final Map<UUID, TextureTarget> FBS = new HashMap<>();
    private static final Map<UUID, Integer> IDLE_TICKS = new HashMap<>();

    private ClipViewportFramebuffers() {}

    /** Frees every framebuffer when the client shuts down. */
    public static void register() {
        ClientLifecycleEvents.CLIENT_STOPPING.register((ClientLifecycleEvents.ClientStopping) client -> disposeAll());
    }

    /**
     * Get (creating on demand) the framebuffer for the given
     * clip-viewport id. Returns {@code null} if allocation fails.
     */
    public static TextureTarget get(UUID clipViewportId) {
        TextureTarget fb = FBS.get(clipViewportId);
        if (fb == null) {
            try {
                // Every slot gets the same fixed size, which getWidth and getHeight report to
                // callers.
                fb = new TextureTarget("bbstools-clip-viewport",
                    DEFAULT_W, DEFAULT_H, true, GpuFormat.RGBA8_UNORM);
                FBS.put(clipViewportId, fb);
                LOG.info("Allocated {}x{} viewport framebuffer for clip {}",
                    DEFAULT_W, DEFAULT_H, clipViewportId);
            } catch (Throwable t) {
                LOG.warn("Failed to allocate framebuffer for clip {}: {}", clipViewportId, t.toString());
                // A failed allocation is not remembered, so the next get for this id tries again.
                return null;
            }
        }
        // Any access resets the idle counter.
        IDLE_TICKS.put(clipViewportId, 0);
        return fb;
    }

    public static int getWidth()  { return DEFAULT_W; }
    public static int getHeight() { return DEFAULT_H; }

    /**
     * Mark which clip ids were rendered into this frame and free the
     * ones that have been idle for {@link #IDLE_FRAMES_BEFORE_FREE}.
     */
    public static void garbageCollect(java.util.Set<UUID> renderedThisFrame) {
        java.util.Iterator<Map.Entry<UUID, TextureTarget>> it = FBS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TextureTarget> e = it.next();
            UUID id = e.getKey();
            // Being rendered this frame, or any get() call, resets the count to 0.
            if (renderedThisFrame.contains(id)) {
                IDLE_TICKS.put(id, 0);
                continue;
            }
            // A missing counter counts as 0. The count advances once per garbageCollect call. For
            // example, 59 + 1 = 60 reaches the limit and frees the buffer.
            int idle = IDLE_TICKS.getOrDefault(id, 0) + 1;
            if (idle >= IDLE_FRAMES_BEFORE_FREE) {
                try { e.getValue().destroyBuffers(); } catch (Throwable ignored) {}
                IDLE_TICKS.remove(id);
                it.remove();
            } else {
                IDLE_TICKS.put(id, idle);
            }
        }
    }

    public static int activeCount() { return FBS.size(); }

    /**
     * Returns a copy, so callers can iterate while garbageCollect removes entries.
     */
    public static java.util.Set<UUID> allIds() { return new java.util.HashSet<>(FBS.keySet()); }

    /**
     * After this, a later get() allocates a fresh framebuffer.
     */
    public static void disposeAll() {
        for (TextureTarget fb : FBS.values()) {
            try { fb.destroyBuffers(); } catch (Throwable ignored) {}
        }
        FBS.clear();
        IDLE_TICKS.clear();
    }
}
