package com.norraria.bbstools.client.perf;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Runtime control of the PhysicsMod world-physics subsystems. When
 * {@link #setSuppressed(boolean) suppressed} we zero the
 * PhysicsMod {@code net.diebuddies.config.ConfigClient} world-physics flags
 * (resolved reflectively as public static boolean fields) and restore the previous values
 * when un-suppressed.
 *
 * <p><b>Fail-open:</b> every call is a no-op if PhysicsMod isn't loaded or no field
 * could be resolved; missing fields are skipped.
 */
public final class PhysicsModControl {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/physics-suppress");
    private static final String CONFIG_CLASS = "net.diebuddies.config.ConfigClient";

    // The world-physics toggles (public static boolean) we force off.
    private static final String[] FLAGS = {
            "oceanPhysics", "liquidPhysics", "blockPhysics", "snowPhysics",
            "smokePhysics", "windPhysics", "weatherParticles"
    };

    private static boolean resolved;              // resolve() ran
    private static boolean available;             // ConfigClient + fields found
    private static final Map<String, Field> FIELDS = new LinkedHashMap<>();
    private static final Map<String, Boolean> SAVED = new LinkedHashMap<>();
    private static boolean suppressed;

    private PhysicsModControl() { }

    /** True if PhysicsMod's client config was found and at least one flag resolved. */
    public static boolean isAvailable() {
        resolve();
        return available;
    }

    /** True while physics is currently forced off (i.e. {@link #setSuppressed(boolean) setSuppressed(true)} is in effect). */
    public static boolean isSuppressed() { return suppressed; }

    /**
     * Drive suppression. Edge-detected — repeated calls with the same value are no-ops,
     * so callers can invoke this every tick safely.
     */
    public static synchronized void setSuppressed(boolean on) {
        // Checked before resolve(), so repeating the current state costs nothing.
        if (on == suppressed) return;
        resolve();
        if (!available) {
            LOG.warn("[physics-suppress] PhysicsMod ConfigClient unavailable — toggle ignored");
            return;
        }
        if (on) {
            suppress();
        } else {
            restore();
        }
        // Only updated after a real toggle. When unavailable it stays false.
        suppressed = on;
    }

    private static void suppress() {
        // Starts from an empty map, so only flags read successfully in this pass get restored
        // later.
        SAVED.clear();
        int n = 0;
        for (Map.Entry<String, Field> e : FIELDS.entrySet()) {
            try {
                boolean prev = e.getValue().getBoolean(null);
                SAVED.put(e.getKey(), prev);
                // If the read worked but this write fails, the flag is still in SAVED. Restoring
                // it later writes back the value it already holds.
                e.getValue().setBoolean(null, false);
                n++;
            } catch (Throwable t) {
                LOG.warn("[physics-suppress] failed to disable {}: {}", e.getKey(), t.toString());
            }
        }
        LOG.info("[physics-suppress] DISABLED {} PhysicsMod world flags (saved {}) — watch render-thread renderLiquid/renderMain drop + fps rise",
                n, SAVED);
    }

    private static void restore() {
        int n = 0;
        for (Map.Entry<String, Boolean> e : SAVED.entrySet()) {
            Field f = FIELDS.get(e.getKey());
            // Only keys present in FIELDS can be restored, so any other key is skipped.
            if (f == null) continue;
            try {
                f.setBoolean(null, e.getValue());
                n++;
            } catch (Throwable t) {
                LOG.warn("[physics-suppress] failed to restore {}: {}", e.getKey(), t.toString());
            }
        }
        LOG.info("[physics-suppress] RESTORED {} PhysicsMod world flags {}", n, SAVED);
        // Cleared after writing back, so a later restore has nothing to replay.
        SAVED.clear();
    }

    /** Resolve the flags once. Guarded: no-op if PhysicsMod isn't loaded, and never throws. */
    private static synchronized void resolve() {
        if (resolved) return;
        // Set before any work, so a failed or absent lookup is never retried and "available" stays
        // false for the session.
        resolved = true;
        try {
            // Checking the loader first means Class.forName is never attempted when the mod is
            // absent.
            if (!FabricLoader.getInstance().isModLoaded("physicsmod")) {
                LOG.info("[physics-suppress] physicsmod not loaded — control disabled (no-op)");
                available = false;
                return;
            }
            Class<?> cls = Class.forName(CONFIG_CLASS);
            for (String name : FLAGS) {
                try {
                    // getField only finds public fields.
                    Field f = cls.getField(name);
                    f.setAccessible(true);
                    FIELDS.put(name, f);
                } catch (NoSuchFieldException nsf) {
                    LOG.warn("[physics-suppress] ConfigClient has no field '{}' (version drift?) — skipping", name);
                }
            }
            // Available only if at least one flag field was found.
            available = !FIELDS.isEmpty();
            LOG.info("[physics-suppress] resolved {} ConfigClient flags: {}", FIELDS.size(), FIELDS.keySet());
        } catch (Throwable t) {
            available = false;
            LOG.warn("[physics-suppress] resolve failed: {}", t.toString());
        }
    }

    /** Current value of every resolved flag (for diagnostics). */
    public static String snapshot() {
        resolve();
        if (!available) return "unavailable";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Field> e : FIELDS.entrySet()) {
            // A flag that cannot be read is left out of the output.
            try { sb.append(e.getKey()).append('=').append(e.getValue().getBoolean(null)).append(' '); }
            catch (Throwable ignored) { }
        }
        return sb.toString().trim();
    }
}
