package com.norraria.bbstools.client.fx;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static shared state for the FX effects.
 *
 * <p>All fields are volatile since they may be written and read from
 * different threads; there is no further synchronisation.</p>
 */
public final class BBSFxState {
    private BBSFxState() {}

    // ---------------- Supernova ----------------
    public static volatile float       supernovaTimer = 0f;
    /**
     * volatile covers only the reference. Replacing the vector publishes it to other threads, but
     * writing into the shared instance does not.
     */
    public static volatile Vector3f    supernovaPos   = new Vector3f(0f, 100f, 0f);
    /**
     * The same rule applies to these matrices. Assign a new Matrix4f to make a change visible
     * across threads.
     */
    public static volatile Matrix4f    shadowViewMatrix  = new Matrix4f();
    public static volatile Matrix4f    iShadowViewMatrix = new Matrix4f();
    public static volatile Matrix4f    shadowProjMat     = new Matrix4f();

    // ---------------- Nuke ----------------
    public static volatile float       nukeFlash    = 0f;
    public static volatile Vector3f    nukePos      = new Vector3f(0f, 64f, 0f);

    // ---------------- Smoke rise ----------------
    public static volatile float       smokeRiseTimer = 0f;

    // ---------------- Meteor ----------------
    public static volatile Vector3f    meteorPos       = new Vector3f(0f, 256f, 0f);
    public static volatile float       meteorIntensity = 0f;

    // ---------------- Reveal light ----------------
    public static volatile Vector3f    revealLightPos       = new Vector3f(0f, 64f, 0f);
    public static volatile float       revealLightIntensity = 0f;

    // ---------------- Glitch ----------------
    public static volatile Vector3f    glitchPos       = new Vector3f(0f, 64f, 0f);
    public static volatile float       glitchRadius    = 0f;
    public static volatile float       glitchIntensity = 0f;

    // ---------------- Antimatter ----------------
    public static volatile Vector3f    antimatterPos       = new Vector3f(0f, 64f, 0f);
    public static volatile float       antimatterIntensity = 0f;

    // ---------------- Crystal ----------------
    public static volatile Vector3f    crystalPos       = new Vector3f(0f, 64f, 0f);
    public static volatile float       crystalRadius    = 0f;
    public static volatile float       crystalIntensity = 0f;

    // ---------------- Flash ----------------
    public static volatile float       flashTimer = 0f;

    // ---------------- Tonemap / vibrance ----------------
    public static volatile float       vibranceAmount    = 0.2f;
    public static volatile float       tonemapExposure   = 1f;

    // ---------------- Sun rotation ----------------
    /** Sun X rotation in degrees. */
    public static volatile float       sunRotXDeg = 20f;
    /** Sun Z rotation in degrees. */
    public static volatile float       sunRotZDeg = -75f;
}
