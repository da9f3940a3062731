package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.sonden.Messregister;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central state for camera preview windows. Holds the live list of
 * configured previews, find/add/remove helpers, the auto-layout and
 * resolution-cycle helpers, and the tracker-pose resolver.
 *
 * The per-frame pass that fills each preview's framebuffer lives
 * in {@link com.norraria.bbstools.client.campreview.CameraPreviewRenderHook}
 * — this class is purely state + helpers.
 *
 * Registered from mod init via {@link #register()}; also exposes the
 * Messregister "CameraPreview" page showing live state for debugging.
 */
public final class CameraPreviewRegistry
{
    private static final Logger LOG = LoggerFactory.getLogger("bbs/cam-preview");

    /** Active list of player-configured previews. CopyOnWrite for safe iteration during render. */
    private static final CopyOnWriteArrayList<CameraPreview> PREVIEWS = new CopyOnWriteArrayList<>();

    private CameraPreviewRegistry()
    {
    }

    // ---- Lifecycle --------------------------------------------------------

    /** Live, mutable view of all registered previews. */
    public static List<CameraPreview> list()
    {
        // This is the backing list itself, so add/remove through it changes the registry.
        // Iteration sees a snapshot.
        return PREVIEWS;
    }

    /** Find preview by id. Returns null if not present. */
    public static CameraPreview find(UUID id)
    {
        for (CameraPreview p : PREVIEWS)
        {
            // A null id never matches, so null is returned.
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /**
     * Add a new preview at the player's current eye pose. Returns
     * the new preview so the caller can tweak it.
     */
    public static CameraPreview addAtPlayer(String name)
    {
        Minecraft mc = Minecraft.getInstance();
        CameraPreview p = new CameraPreview(name);
        // Without a player, the preview keeps whatever pose its constructor set.
        if (mc != null && mc.player != null)
        {
            p.posX = mc.player.getX();
            p.posY = mc.player.getEyeY();
            p.posZ = mc.player.getZ();
            p.yaw = mc.player.getYRot();
            p.pitch = mc.player.getXRot();
        }
        PREVIEWS.add(p);
        LOG.info("Camera preview '{}' added at ({}, {}, {})", name, p.posX, p.posY, p.posZ);
        return p;
    }

    /** Add a TRACKER preview locked to the given replay. */
    public static CameraPreview addTracking(String name, Replay replay)
    {
        CameraPreview p = new CameraPreview(name);
        p.mode = CameraPreview.Mode.TRACKER;
        p.trackedReplay = replay;
        PREVIEWS.add(p);
        LOG.info("Camera preview '{}' added tracking replay", name);
        return p;
    }

    public static boolean remove(UUID id)
    {
        // The COW iterator is a snapshot, so removing from PREVIEWS inside the loop does not
        // throw. Only the first match is removed.
        for (Iterator<CameraPreview> it = PREVIEWS.iterator(); it.hasNext();)
        {
            CameraPreview p = it.next();
            if (p.id.equals(id))
            {
                // The framebuffer is disposed before the preview leaves the list, so no list entry
                // is left holding it.
                p.disposeFramebuffer();
                PREVIEWS.remove(p);
                return true;
            }
        }
        return false;
    }

    public static void clear()
    {
        for (CameraPreview p : PREVIEWS) p.disposeFramebuffer();
        PREVIEWS.clear();
    }

    // ---- Auto-layout ------------------------------------------------------

    /**
     * Tile all enabled previews into a grid of 16:9 tiles:
     *   1 → 1×1, 2 → 2×1, 3-4 → 2×2, 5-6 → 3×2, 7-9 → 3×3, etc.
     * Writes back into each preview's windowX/Y/W/H so the renderer picks
     * up the new layout next frame — no per-frame re-tiling.
     */
    public static void autoLayout(int screenWidth, int screenHeight)
    {
        List<CameraPreview> active = new ArrayList<>();
        // Disabled previews keep their previous window rect.
        for (CameraPreview p : PREVIEWS) if (p.enabled) active.add(p);
        int n = active.size();
        if (n == 0) return;

        int cols, rows;
        // Beyond 6, rows grow as ceil(n / 3): 7–9 gives 3 rows, 10 gives 4.
        if (n == 1) { cols = 1; rows = 1; }
        else if (n == 2) { cols = 2; rows = 1; }
        else if (n <= 4) { cols = 2; rows = 2; }
        else if (n <= 6) { cols = 3; rows = 2; }
        else { cols = 3; rows = (n + 2) / 3; }

        int margin = 8;
        // Example: a 1920-wide screen with 3 cols gives tileW = (1920 - 32) / 3 = 629 and tileH =
        // 629 * 9 / 16 = 353.
        int tileW = (screenWidth - margin * (cols + 1)) / cols;
        int tileH = tileW * 9 / 16;

        // If rows would overflow, scale down to fit vertical
        int totalH = rows * tileH + margin * (rows + 1);
        // Example: 400×200 with 4 previews gives 188×105 tiles and a height of 234, which is too
        // tall. That becomes tileH = 88 and tileW = 156, so the grid no longer fills the width but
        // keeps 16:9.
        if (totalH > screenHeight)
        {
            tileH = (screenHeight - margin * (rows + 1)) / rows;
            tileW = tileH * 16 / 9;
        }

        // Tiles fill row by row in list order.
        for (int i = 0; i < n; i++)
        {
            int row = i / cols;
            int col = i % cols;
            CameraPreview p = active.get(i);
            p.windowX = margin + col * (tileW + margin);
            p.windowY = margin + row * (tileH + margin);
            p.windowW = tileW;
            p.windowH = tileH;
        }
        LOG.info("Auto-layout: {} preview(s) tiled into {}x{} grid", n, cols, rows);
    }

    // ---- Resolution cycling -----------------------------------------------

    /** Cycle through resolution presets: 160×90 → 320×180 → 640×360 → 1280×720 → wrap. */
    public static void cycleResolution(CameraPreview p)
    {
        // Only width is tested. Any width outside the presets, such as a custom size, resets to
        // 160×90.
        if (p.fbWidth == 160) { p.fbWidth = 320; p.fbHeight = 180; }
        else if (p.fbWidth == 320) { p.fbWidth = 640; p.fbHeight = 360; }
        else if (p.fbWidth == 640) { p.fbWidth = 1280; p.fbHeight = 720; }
        else { p.fbWidth = 160; p.fbHeight = 90; }
        // Resize requires re-allocating the framebuffer.
        p.disposeFramebuffer();
    }

    // ---- Tracker pose -----------------------------------------------------

    /** Set a tracker target on a preview; null switches back to MANUAL. */
    public static void setTracker(CameraPreview p, Replay replay)
    {
        p.trackedReplay = replay;
        // Mode always follows whether a replay is set.
        p.mode = replay == null ? CameraPreview.Mode.MANUAL : CameraPreview.Mode.TRACKER;
    }

    /**
     * Resolve the world-space pose for the preview as a 5-element array
     * {x, y, z, yaw, pitch}.
     *
     * <p>In tracker mode the tracked replay's keyframes are interpolated at
     * the current film tick and the tracker offsets are added. If that fails,
     * the last resolved pose is reused when available. Otherwise the
     * preview's stored posX/posY/posZ/yaw/pitch are used.
     */
    public static double[] resolvePose(CameraPreview p)
    {
        if (p.mode == CameraPreview.Mode.TRACKER && p.trackedReplay != null)
        {
            try
            {
                // The tick is read on every call, so each resolve follows film playback.
                int tick = currentFilmTick();
                Replay r = p.trackedReplay;
                double x = r.keyframes.x.interpolate(tick).doubleValue() + p.trackOffsetX;
                double y = r.keyframes.y.interpolate(tick).doubleValue() + p.trackOffsetY;
                double z = r.keyframes.z.interpolate(tick).doubleValue() + p.trackOffsetZ;
                float yaw = r.keyframes.yaw.interpolate(tick).floatValue() + p.trackOffsetYaw;
                float pitch = r.keyframes.pitch.interpolate(tick).floatValue() + p.trackOffsetPitch;
                // Yaw and pitch are widened to double to share the array. Callers cast them back
                // to float.
                double[] pose = new double[]{ x, y, z, yaw, pitch };
                cachePose(p, pose);
                return pose;
            }
            catch (Throwable t)
            {
                // The clone keeps callers from mutating the cached pose. Without a cache, the
                // preview falls through to its stored pose, and that pose replaces the cache.
                if (p.hasResolvedPose) return p.lastResolvedPose.clone();
            }
        }
        double[] pose = new double[]{ p.posX, p.posY, p.posZ, p.yaw, p.pitch };
        cachePose(p, pose);
        return pose;
    }

    private static void cachePose(CameraPreview p, double[] pose)
    {
        // lastResolvedPose must hold at least 5 elements.
        System.arraycopy(pose, 0, p.lastResolvedPose, 0, 5);
        p.hasResolvedPose = true;
    }

    /**
     * Read the current film tick from the most recently added BBS film
     * controller. Returns 0 when there is no controller or the lookup fails.
     */
    private static int currentFilmTick()
    {
        try
        {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls == null || ctls.isEmpty()) return 0;
            // Uses the last controller in the list. Any other running films are ignored.
            BaseFilmController ctl = ctls.get(ctls.size() - 1);
            return ctl.getTick();
        }
        catch (Throwable ignored) { return 0; }
    }

    // ---- Framebuffer lifecycle --------------------------------------------

    /**
     * Lazy-allocate the preview's framebuffer at the configured
     * resolution. Reallocates on size change.
     */
    public static void ensureFramebuffer(CameraPreview p)
    {
        // The existing target is reused only while its size matches the configured size, so
        // cycleResolution or any size edit forces a new allocation.
        if (p.framebuffer != null
            && p.framebuffer.width == p.fbWidth
            && p.framebuffer.height == p.fbHeight) return;
        p.disposeFramebuffer();
        try
        {
            // A failure is logged instead of thrown, so one preview cannot break the render loop.
            // The hook checks framebuffer for null afterwards.
            p.framebuffer = new TextureTarget(
                "bbstools-kameravorschau", p.fbWidth, p.fbHeight, true, GpuFormat.RGBA8_UNORM);
        }
        catch (Throwable t)
        {
            LOG.warn("Framebuffer alloc failed for preview '{}': {}", p.name, t.toString());
        }
    }

    /** Wires lifecycle cleanup, the per-frame render hook and the
     *  Messregister page for runtime introspection. */
    public static void register()
    {
        // Free all framebuffers when the client shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING
            .register(client -> clear());

        // Run the preview pass once per world frame.
        LevelRenderEvents.END_MAIN
            .register(CameraPreviewRenderHook::onWorldRenderLast);

        // The page is rebuilt from the live list each time it is shown.
        Messregister.HALTER.aktiv.text("CameraPreview", out -> {
            out.append("previews=").append(PREVIEWS.size()).append('\n');
            for (CameraPreview p : PREVIEWS)
            {
                out.append(" - '").append(p.name).append("' mode=").append(String.valueOf(p.mode));
                if (p.mode == CameraPreview.Mode.MANUAL)
                {
                    out.append(String.format(" pos=(%.1f, %.1f, %.1f) yaw=%.1f pitch=%.1f",
                        p.posX, p.posY, p.posZ, p.yaw, p.pitch));
                }
                else
                {
                    out.append(" tracking=").append(p.trackedReplay == null ? "null" : safeName(p.trackedReplay));
                }
                out.append(" window=(").append(p.windowX).append(',').append(p.windowY)
                   .append(' ').append(p.windowW).append('x').append(p.windowH).append(')');
                out.append(" fb=").append(p.framebuffer == null ? "null" : "alloc").append('\n');
            }
        });
        LOG.info("Camera-preview registry ready (Phase 1: state + framebuffer lifecycle).");
    }

    private static String safeName(Replay r)
    {
        try
        {
            // Any error while reading the name becomes "(?)" so the debug page always renders.
            String n = r.getName();
            return n == null || n.isEmpty() ? "(unnamed)" : n;
        }
        catch (Throwable t) { return "(?)"; }
    }
}
