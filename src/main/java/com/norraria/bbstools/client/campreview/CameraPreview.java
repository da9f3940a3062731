package com.norraria.bbstools.client.campreview;

import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.UUID;

import braridor.bbs_mod.film.replays.Replay;

/**
 * One camera preview instance. Holds world-space position + look direction,
 * an optional tracked replay with offsets, and the per-instance window options
 * (position, size, FB resolution).
 *
 * <p>Two modes:
 * <ul>
 *   <li><b>MANUAL</b> — the cam uses its own pose
 *       ({@link #posX}/Y/Z + {@link #yaw}/{@link #pitch}).</li>
 *   <li><b>TRACKER</b> — {@link #trackedReplay} is set; offsets are applied on
 *       top of the tracked actor's pose.</li>
 * </ul>
 */
public final class CameraPreview {

    /** Identity used to match a preview independently of its name. */
    public final UUID id = UUID.randomUUID();

    /**
     * Not unique; the command lookups take the first case-insensitive match.
     */
    public String name;
    public Mode mode = Mode.MANUAL;

    /** World-space pose for {@link Mode#MANUAL}. */
    public double posX, posY, posZ;
    /** Look direction in degrees. */
    public float yaw, pitch;

    /** Non-null when {@link #mode} is {@link Mode#TRACKER}. */
    public Replay trackedReplay;
    /** Additional offset applied *on top of* the tracked actor position+rotation. */
    public float trackOffsetX, trackOffsetY, trackOffsetZ;
    public float trackOffsetYaw, trackOffsetPitch;

    /** Preview framebuffer dimensions. */
    public int fbWidth = 320;
    /**
     * Default 320x180 is 16:9, matching the default window size.
     */
    public int fbHeight = 180;
    public TextureTarget framebuffer;

    /** Screen-space window position + size. */
    public int windowX = 8, windowY = 8;
    public int windowW = 320, windowH = 180;

    public boolean enabled = true;

    /**
     * Volatile so a write from one thread is visible to readers on another.
     */
    public volatile int errorCooldownFrames;

    /** Last resolved pose of the cam. */
    public final double[] lastResolvedPose = new double[5]; // x,y,z,yaw,pitch
    public boolean hasResolvedPose;

    public CameraPreview(String name) {
        this.name = name;
    }

    /** Best-effort safe FB cleanup. */
    public void disposeFramebuffer() {
        if (framebuffer != null) {
            // A failing destroyBuffers is ignored, and the reference is still cleared, so a second
            // call does nothing.
            try { framebuffer.destroyBuffers(); } catch (Throwable ignored) {}
            framebuffer = null;
        }
    }

    public enum Mode {
        /** Free cam with its own pose. */
        MANUAL,
        /** Actor POV — cam follows {@link CameraPreview#trackedReplay}'s actor pose. */
        TRACKER
    }
}
