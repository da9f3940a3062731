package com.norraria.bbstools.client.render.texture;

import com.norraria.bbstools.debug.IFeatureDebugger;
import com.norraria.bbstools.sonden.Messregister;

import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texture quality enhancer applied to the texture currently bound to
 * {@code GL_TEXTURE_2D}:
 *
 * <ol>
 *   <li><b>LOD range and bias</b>: widens the mip LOD range and applies
 *       {@link #LOD_BIAS} (default &minus;0.5); a negative bias pulls
 *       mip selection toward finer levels.</li>
 *   <li><b>Trilinear min filter</b>, so the bias has a mip chain to
 *       sample from.</li>
 *   <li><b>Anisotropic filtering</b> ({@link #ANISOTROPY}, default 4),
 *       when the driver supports {@code GL_EXT_texture_filter_anisotropic},
 *       capped to the driver's maximum.</li>
 * </ol>
 *
 * <p>Master toggle: {@link #ENABLED} (default <em>true</em>).</p>
 */
public final class BBSToolsTextureEnhancer implements IFeatureDebugger {

    /**
     * This is the only instance. register() hands it to the debugger, and callers reach enhance()
     * through it.
     */
    public static final BBSToolsTextureEnhancer INSTANCE = new BBSToolsTextureEnhancer();

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/tex-enhancer");

    /**
     * Master toggle. Default <strong>true</strong>.
     */
    public static volatile boolean ENABLED = true;

    /**
     * LOD bias value passed to {@code GL_TEXTURE_LOD_BIAS}. Negative
     * pulls finer mip levels at distance.
     */
    public static volatile float LOD_BIAS = -0.5F;

    /**
     * Target anisotropy level. Capped to the driver's
     * {@code GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT}, which is read once on
     * the first probe.
     */
    public static volatile float ANISOTROPY = 4.0F;

    private static final int GL_TEXTURE_MAX_ANISOTROPY_EXT      = 0x84FE;
    private static final int GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT  = 0x84FF;

    /** True when the probe found anisotropic filtering support. */
    private volatile boolean anisoSupported;

    /** Driver's reported max anisotropy, populated at first probe. */
    private volatile float anisoMax = 1.0F;

    /** Has {@link #probeOnce()} run yet (we run it lazily on first enhance). */
    private volatile boolean probed;

    /** Total texture-parameter calls we've made — diagnostic. */
    private final AtomicLong enhancedCount = new AtomicLong();

    private BBSToolsTextureEnhancer() { }

    /**
     * Register with the debugger UI and log the current settings.
     */
    public static void register() {
        Messregister.HALTER.aktiv.feature(INSTANCE);
        LOG.info("BBSToolsTextureEnhancer registered. ENABLED={}, LOD_BIAS={}, "
                       + "target ANISOTROPY={}",
                ENABLED, LOD_BIAS, ANISOTROPY);
    }

    /**
     * Apply enhancements to the texture currently bound to
     * {@code GL_TEXTURE_2D} on the active texture unit. Cheap;
     * a few {@code glTexParameter} calls per call.
     *
     * <p>Skipped if {@link #ENABLED} is false or the id is not positive.
     * The first call lazily probes for anisotropy support.</p>
     */
    public void enhance(int textureGlId) {
        // The id is only checked, never bound. The parameter calls below apply to whatever texture
        // is currently bound to GL_TEXTURE_2D, so the caller must bind textureGlId first.
        if (!ENABLED || textureGlId <= 0) return;
        // The probe must run before the parameter calls so anisoSupported and anisoMax are set
        // when the anisotropy branch reads them. Like the calls below, it needs a current GL
        // context on this thread.
        probeOnce();
        try {
            // LOD range: GL_TEXTURE_MIN_LOD = -2, GL_TEXTURE_MAX_LOD = 8.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 0x813A, -2);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 0x813B, 8);

            // LOD bias: pull mip-level selection toward finer levels.
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D,
                    0x8501 /*GL_TEXTURE_LOD_BIAS*/, LOD_BIAS);

            // Mipmapping parameters: ensure min filter is mip-chain
            // trilinear so the negative bias has something to sample
            // (LOD bias only affects mip selection).
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR_MIPMAP_LINEAR);

            // Anisotropic filtering (best effort).
            if (anisoSupported) {
                // The lower value wins. For example, a target of 4 with a driver maximum of 16
                // gives 4, and a target of 16 with a maximum of 8 gives 8.
                float clamped = Math.min(ANISOTROPY, anisoMax);
                GL11.glTexParameterf(GL11.GL_TEXTURE_2D,
                        GL_TEXTURE_MAX_ANISOTROPY_EXT, clamped);
            }

            // The counter only advances when every call above returned normally. A throwing call
            // skips the count and is only logged.
            enhancedCount.incrementAndGet();
        } catch (Throwable t) {
            // Any Throwable stops here, so a GL failure never propagates into the caller's texture
            // path. Only toString() is logged, without a stack trace.
            LOG.warn("BBSToolsTextureEnhancer.enhance failed for tex {}: {}",
                    textureGlId, t.toString());
        }
    }

    /**
     * Probe driver for anisotropic filter support. One-shot — runs
     * on the first call to {@link #enhance(int)}.
     */
    private void probeOnce() {
        if (probed) return;
        // The flag is set before probing, so even a probe that throws runs only once. After such a
        // failure anisoSupported stays false for all later calls.
        probed = true;
        try {
            // Missing GL_EXT_texture_filter_anisotropic → bias-only
            // enhancement still happens.
            var caps = GL.getCapabilities();
            // GL.getCapabilities() throws when no capabilities exist for the current thread; that
            // case lands in the catch below.
            anisoSupported = caps.GL_EXT_texture_filter_anisotropic;
            if (anisoSupported) {
                float[] max = new float[1];
                GL11.glGetFloatv(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, max);
                // anisoMax keeps its initial 1.0 when the extension is missing or the probe fails,
                // and the status output shows 1.0 then.
                anisoMax = max[0];
                LOG.info("Anisotropic filtering supported, max={}", anisoMax);
            } else {
                LOG.info("Anisotropic filtering NOT supported on this "
                        + "driver — bias-only enhancement");
            }
        } catch (Throwable t) {
            // Bias-only is still our baseline.
            anisoSupported = false;
            LOG.warn("Anisotropy probe failed: {}", t.toString());
        }
    }

    // ================================================================
    // IFeatureDebugger implementation
    // ================================================================

    @Override public String  getName()    { return "mipmap"; }
    @Override public boolean isEnabled()  { return ENABLED; }
    /**
     * This writes the same static flag enhance() checks, so toggling from the debugger takes
     * effect on the next call.
     */
    @Override public void    setEnabled(boolean v) { ENABLED = v; }
    @Override public int     priority()   { return 80; }

    @Override
    public void writeStatus(StringBuilder sb) {
        // Status is written as key=value pairs, one per line.
        sb.append("enabled=").append(ENABLED).append('\n');
        sb.append("lodBias=").append(LOD_BIAS).append('\n');
        sb.append("anisotropyTarget=").append(ANISOTROPY).append('\n');
        sb.append("anisotropySupported=").append(anisoSupported).append('\n');
        sb.append("anisotropyMax=").append(anisoMax).append('\n');
        sb.append("probed=").append(probed).append('\n');
    }

    @Override
    public void writeStats(StringBuilder sb) {
        sb.append("texturesEnhanced=").append(enhancedCount.get()).append('\n');
    }
}
