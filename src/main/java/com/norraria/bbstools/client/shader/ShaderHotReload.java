package com.norraria.bbstools.client.shader;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hot-reload shader packs without restarting Minecraft.
 *
 * <p>Looks up {@code net.irisshaders.iris.Iris} by reflection and calls its
 * static {@code reload()} method. If Iris is missing or the call fails,
 * the failure is counted and logged, and {@link #reload()} returns
 * {@code false}.</p>
 */
public final class ShaderHotReload implements IFeatureDebugger {

    public static final ShaderHotReload INSTANCE = new ShaderHotReload();
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/shader-reload");

    public static volatile boolean ENABLED = true;

    public final AtomicLong reloadCount    = new AtomicLong();
    public final AtomicLong reloadFailures = new AtomicLong();
    private volatile long   lastReloadMs;

    private ShaderHotReload() {}

    /**
     * Reload the game's shader pack.
     *
     * @return {@code true} on success, {@code false} on failure or when disabled
     */
    public boolean reload() {
        // Disabled calls return false without touching either counter.
        if (!ENABLED) return false;
        long t0 = System.nanoTime();
        try {
            // The class is looked up by name on every call, so this code loads without Iris
            // present. A missing Iris surfaces as ClassNotFoundException and counts as a failure.
            Class<?> irisCls = Class.forName("net.irisshaders.iris.Iris");
            Method reloadMethod = irisCls.getMethod("reload");
            // The receiver is null because reload is static. Exceptions thrown inside it arrive
            // wrapped in InvocationTargetException, and that wrapper is what gets logged.
            reloadMethod.invoke(null);
            // The duration is measured only on success; after a failure lastReloadMs keeps the
            // previous value. For example, 250_000_000 ns gives 250 ms.
            lastReloadMs = (System.nanoTime() - t0) / 1_000_000L;
            reloadCount.incrementAndGet();
            LOG.info("Shader reload completed in {}ms", lastReloadMs);
            return true;
        } catch (Throwable t) {
            reloadFailures.incrementAndGet();
            // Log at WARN without the full stack trace.
            LOG.warn("Shader reload failed: {}", t.toString());
            return false;
        }
    }

    @Override public String  getName()    { return "shader-reload"; }
    @Override public boolean isEnabled()  { return ENABLED; }
    @Override public void    setEnabled(boolean v) { ENABLED = v; }
    @Override public int     priority()   { return 140; }

    @Override
    public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(ENABLED).append('\n');
        sb.append("lastReloadMs=").append(lastReloadMs).append('\n');
    }

    @Override
    public void writeStats(StringBuilder sb) {
        sb.append("reloadCount=").append(reloadCount.get()).append('\n');
        sb.append("reloadFailures=").append(reloadFailures.get()).append('\n');
    }
}
