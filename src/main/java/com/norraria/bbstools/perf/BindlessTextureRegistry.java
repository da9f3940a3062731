package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.ARBBindlessTexture;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL44;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindless-texture handle registry. On GPUs exposing {@code GL_ARB_bindless_texture},
 * registered textures get a resident 64-bit handle that is stored in an SSBO so shaders
 * can sample them without binding.
 *
 * <p><b>Register-once design.</b> Textures are registered once into a fixed handle
 * <em>table</em>; do NOT register handles in the per-frame render path.</p>
 *
 * <p><b>Scaffold.</b> This class provides the API surface, the handle table and the SSBO
 * holding the 64-bit handles. The shader-side lookup is not part of it.</p>
 *
 * <p>Toggled via {@link BBSPerfConfig#ENABLE_BINDLESS_TEXTURES}. When the extension is
 * unavailable, {@link #isExtensionAvailable()} returns false and the registry stays
 * inert.</p>
 */
public final class BindlessTextureRegistry implements IFeatureDebugger {

    /**
     * The methods make GL calls and use an unsynchronized map, so call them from the one thread
     * that has the GL context current.
     */
    public static final BindlessTextureRegistry INSTANCE = new BindlessTextureRegistry();

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/bindless");

    /** Maximum number of bindless handles tracked. */
    public static final int MAX_HANDLES = 1024;

    /** Bytes per bindless handle (unsigned long long = 64 bits). */
    private static final int HANDLE_BYTES = 8;

    /** GL handle table SSBO. */
    private int residentBufferGlId = 0;

    /** Map of GL texture name → registered handle. Used for unique-handle dedup. */
    private final Map<Integer, Long> handleByGlTexId = new HashMap<>();

    /** Registered handles in registration order (slot index = position). */
    private final LongArrayList registeredHandles = new LongArrayList(64);

    /** True once {@link #initIfNeeded()} has confirmed extension availability. */
    private volatile boolean extensionAvailable = false;

    /** True once {@link #initIfNeeded()} has run. */
    private volatile boolean initialised = false;

    /**
     * Probe the extension once. Creates the handle-table SSBO ({@link GL44#GL_SHADER_STORAGE_BUFFER}
     * with the {@link GL44#GL_DYNAMIC_STORAGE_BIT} | {@link GL30#GL_MAP_WRITE_BIT} flags).
     * Idempotent (subsequent calls are no-ops).
     */
    public void initIfNeeded() {
        if (initialised) return;
        // Set before the probe, so an unsupported or failed probe is never retried until shutdown
        // resets it.
        initialised = true;
        // Needs GL capabilities created for the current context on this thread.
        if (!GL.getCapabilities().GL_ARB_bindless_texture) {
            LOG.info("[bindless] GL_ARB_bindless_texture NOT supported on this GPU/driver "
                + "— feature unavailable");
            extensionAvailable = false;
            return;
        }
        extensionAvailable = true;
        residentBufferGlId = GL15.glGenBuffers();
        GL15.glBindBuffer(GL44.GL_SHADER_STORAGE_BUFFER, residentBufferGlId);
        // Dynamic storage is required so handles can be written with glBufferSubData.
        GL44.glBufferStorage(GL44.GL_SHADER_STORAGE_BUFFER,
            (long) MAX_HANDLES * HANDLE_BYTES,
            GL44.GL_DYNAMIC_STORAGE_BIT | GL30.GL_MAP_WRITE_BIT);
        GL15.glBindBuffer(GL44.GL_SHADER_STORAGE_BUFFER, 0);
        LOG.info("[bindless] GL_ARB_bindless_texture available — bindless registry initialized "
            + "(ssbo gl id={}, max={} handles)", residentBufferGlId, MAX_HANDLES);
    }

    /**
     * Register a single GL texture (e.g. an atlas page) in the handle table.
     *
     * <p><b>Register-once rule:</b> do NOT call in the per-frame render path. The handle
     * is resident across the lifetime of the registry. Re-calling for an already-registered
     * {@code glTexId} returns its existing slot.</p>
     *
     * @return the slot index inside the handle SSBO (0..{@link #MAX_HANDLES}-1), or -1 if
     *         the extension is unavailable, the texture id is invalid, the table is full or
     *         the handle could not be made resident.
     */
    public int registerTexture(int glTexId) {
        if (!initialised) initIfNeeded();
        if (!extensionAvailable) return -1;
        if (glTexId <= 0) return -1;
        Long existing = handleByGlTexId.get(glTexId);
        if (existing != null) {
            // Already registered — return its slot index.
            return registeredHandles.indexOf(existing);
        }
        // Checked before asking for a handle, so a full table never leaves an extra handle
        // resident.
        if (registeredHandles.size() >= MAX_HANDLES) {
            LOG.warn("[bindless] handle table full ({}/{}) — texture {} not registered",
                registeredHandles.size(), MAX_HANDLES, glTexId);
            return -1;
        }
        long handle;
        try {
            handle = ARBBindlessTexture.glGetTextureHandleARB(glTexId);
            // A handle of 0 means the driver produced none; nothing is added to the table.
            if (handle == 0L) {
                LOG.warn("[bindless] glGetTextureHandleARB returned 0 for tex={}", glTexId);
                return -1;
            }
            // Mark the handle resident so shaders can use it.
            ARBBindlessTexture.glMakeTextureHandleResidentARB(handle);
        } catch (Throwable t) {
            LOG.warn("[bindless] failed to make texture {} resident: {}", glTexId, t.toString());
            return -1;
        }

        // The size before the append is the new index. The byte offset is slot * 8, e.g. slot 3
        // gives 24.
        int slot = registeredHandles.size();
        registeredHandles.add(handle);
        handleByGlTexId.put(glTexId, handle);

        // Store the handle into the SSBO at the right offset.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Stack memory, released when the try block ends.
            LongBuffer one = stack.mallocLong(1);
            one.put(0, handle);
            GL15.glBindBuffer(GL44.GL_SHADER_STORAGE_BUFFER, residentBufferGlId);
            // Allowed only because the storage was created with GL_DYNAMIC_STORAGE_BIT.
            GL15.glBufferSubData(GL44.GL_SHADER_STORAGE_BUFFER, (long) slot * HANDLE_BYTES, one);
            GL15.glBindBuffer(GL44.GL_SHADER_STORAGE_BUFFER, 0);
        }

        BBSPerfConfig.bindlessHandlesResident = registeredHandles.size();
        return slot;
    }

    /**
     * Bind this registry's SSBO to a binding point so a shader stage can read the handles.
     * No-op when the extension is unavailable.
     *
     * @param bindingPoint the binding index from the GLSL shader's
     *        {@code layout(std430, binding=N)} qualifier
     */
    public void bindSSBO(int bindingPoint) {
        // The id is 0 after shutdown, so this is also a no-op then.
        if (!extensionAvailable || residentBufferGlId == 0) return;
        GL30.glBindBufferBase(GL44.GL_SHADER_STORAGE_BUFFER, bindingPoint, residentBufferGlId);
    }

    /**
     * Convenience: register the existing {@link CrowdTextureAtlas} GL texture in the
     * handle table.
     */
    public static void integrateWithAtlas(CrowdTextureAtlas atlas) {
        if (atlas == null) return;
        // Makes the atlas create its GL texture so the id below is valid.
        atlas.bindAtlas(); // force gen-tex
        int atlasGlId = atlas.getAtlasGlId();
        if (atlasGlId <= 0) {
            LOG.warn("[bindless] integrateWithAtlas: atlas gl id is {} — atlas not initialised",
                atlasGlId);
            return;
        }
        // The slot is -1 if registration failed; it is only logged.
        int slot = INSTANCE.registerTexture(atlasGlId);
        LOG.info("[bindless] crowd atlas (gl id={}) registered at SSBO slot {}",
            atlasGlId, slot);
    }

    /** Delete the SSBO buffer + evict all residency handles. */
    public void shutdown() {
        if (!extensionAvailable) return;
        // Each handle is made non-resident before the SSBO is deleted. A failure on one handle
        // does not stop the rest.
        for (int i = 0; i < registeredHandles.size(); i++) {
            long h = registeredHandles.getLong(i);
            try {
                ARBBindlessTexture.glMakeTextureHandleNonResidentARB(h);
            } catch (Throwable ignored) {}
        }
        registeredHandles.clear();
        handleByGlTexId.clear();
        if (residentBufferGlId != 0) {
            GL15.glDeleteBuffers(residentBufferGlId);
            residentBufferGlId = 0;
        }
        BBSPerfConfig.bindlessHandlesResident = 0;
        // Allows initIfNeeded to probe again and create a new SSBO.
        initialised = false;
        LOG.info("[bindless] shutdown — all handles non-resident, SSBO deleted");
    }

    public boolean isExtensionAvailable() { return extensionAvailable; }

    public int getResidentHandleCount() { return registeredHandles.size(); }

    public int getSsboGlId() { return residentBufferGlId; }

    // ----- IFeatureDebugger -----

    @Override public String getName() { return "bindless"; }
    @Override public boolean isEnabled() { return BBSPerfConfig.ENABLE_BINDLESS_TEXTURES; }
    @Override public void setEnabled(boolean v) {
        BBSPerfConfig.ENABLE_BINDLESS_TEXTURES = v;
        // Enabling runs init, but disabling does not call shutdown; resident handles stay
        // resident.
        if (v) initIfNeeded();
    }
    @Override public int priority() { return 130; }

    @Override
    public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(BBSPerfConfig.ENABLE_BINDLESS_TEXTURES).append('\n');
        sb.append("initialised=").append(initialised).append('\n');
        sb.append("extensionAvailable=").append(extensionAvailable).append('\n');
        sb.append("ssboGlId=").append(residentBufferGlId).append('\n');
        sb.append("maxHandles=").append(MAX_HANDLES).append('\n');
        sb.append("residentHandles=").append(registeredHandles.size()).append('\n');
        sb.append("scaffold=true (shader-side bindless lookup is Tier 3b follow-up)\n");
    }

    @Override
    public void writeStats(StringBuilder sb) {
        sb.append("bindlessHandlesResident=").append(BBSPerfConfig.bindlessHandlesResident).append('\n');
        sb.append("uniqueGlTexIdsTracked=").append(handleByGlTexId.size()).append('\n');
    }
}
