package com.norraria.bbstools.client.flashback;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional bridge to Flashback for live Minecraft world recording.
 *
 * <p>Flashback is referenced <strong>only</strong> via reflection. At runtime, if
 * Flashback is absent, every method in this class is a no-op (returns {@code false})
 * and emits at most ONE log line per key per process so the log isn't spammed every
 * time availability is probed.
 *
 * <p>Every call site below uses a <strong>defensive</strong> strategy:
 *
 * <ol>
 *   <li>Try a small, ordered list of candidate class names for the entry point</li>
 *   <li>Try a small, ordered list of candidate method names (and, for
 *       {@code openReplay}, both a {@code File} and a {@code String} signature)</li>
 *   <li>Swallow {@link Throwable} so a missing/renamed API cannot crash the game —
 *       we just log once and move on</li>
 * </ol>
 *
 * @see FlashbackBridgeCommand for the {@code /bbstools record-world start|stop|status}
 *      client-command surface
 */
public final class FlashbackBridge
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/flashback-bridge");

    /** Fabric mod-id for Flashback. Used for the load probe via {@link FabricLoader}. */
    private static final String FLASHBACK_MOD_ID = "flashback";

    /** Candidate FQCNs for Flashback's entry-point class, tried in order. */
    private static final String[] CANDIDATE_ENTRY_CLASSES =
    {
        "com.moulberry.flashback.Flashback",
        "com.moulberry.flashback.FlashbackClient",
        "com.moulberry.flashback.record.Recorder"
    };

    /** Candidate method names for "begin a recording session". */
    private static final String[] START_METHODS =
    {
        "startRecordingReplay",
        "startRecording",
        "beginRecording",
        "startReplay"
    };

    /** Candidate method names for "finish the active recording session and flush .zip". */
    private static final String[] STOP_METHODS =
    {
        "finishRecordingReplay",
        "finishRecording",
        "stopRecording",
        "endRecording"
    };

    /** Candidate method names for "query whether a recording is active". */
    private static final String[] IS_RECORDING_METHODS =
    {
        "isRecording",
        "isRecordingReplay",
        "recording"
    };

    /** Candidate method names for "open the given .zip in Flashback's replay viewer". */
    private static final String[] OPEN_REPLAY_METHODS =
    {
        "openReplay",
        "loadReplay",
        "playReplay",
        "openReplayFile"
    };

    /** Keys that have already been logged once; later calls with the same key are dropped. */
    private static final Set<String> LOGGED_ONCE = new HashSet<String>();

    /**
     * Cached {@link #isAvailable()} result. Lazily computed on first call, never
     * re-probed for the rest of the process lifetime.
     */
    private static volatile Boolean availableCached = null;

    /** Cached resolved Flashback entry class, or {@code null} if not resolved yet. */
    private static volatile Class<?> entryClassCached = null;

    private FlashbackBridge()
    {
        // utility
    }

    /**
     * @return {@code true} if Flashback is loaded and the bridge can do real work.
     *         Probe is cached after the first call.
     */
    public static boolean isAvailable()
    {
        // Read the volatile field once so the null check and the return use the same value. Two
        // threads may both probe at first, but each stores the same isModLoaded result, and
        // logOnce keeps the log line single.
        final Boolean cached = availableCached;
        if (cached != null)
        {
            return cached.booleanValue();
        }
        boolean available;
        try
        {
            available = FabricLoader.getInstance().isModLoaded(FLASHBACK_MOD_ID);
        }
        catch (Throwable thrown)
        {
            // A probe that throws counts as "absent". That result is cached like any other, so it
            // is never retried in this process.
            logOnce("availability-probe-failed", () ->
                LOG.warn("FabricLoader probe for '{}' threw: {}", FLASHBACK_MOD_ID, thrown.toString()));
            available = false;
        }
        // The cache is set even when the result is false, so a missing Flashback costs one
        // FabricLoader lookup per process.
        availableCached = available;
        if (available)
        {
            logOnce("flashback-detected", () ->
                LOG.info("Flashback detected — license-clean reflective bridge enabled"));
        }
        else
        {
            logOnce("flashback-missing", () ->
                LOG.info("Flashback mod not loaded — /bbstools record-world will be a no-op"));
        }
        return available;
    }

    /**
     * Begins a Flashback recording session via reflection.
     *
     * @return {@code true} if the call succeeded (Flashback installed + matching method),
     *         {@code false} if Flashback is absent or no candidate method matched.
     */
    public static boolean startRecording()
    {
        if (!isAvailable())
        {
            return false;
        }
        return invokeNoArg(START_METHODS, "startRecording");
    }

    /**
     * Stops the active Flashback recording session via reflection.
     *
     * @return {@code true} on success.
     */
    public static boolean stopRecording()
    {
        if (!isAvailable())
        {
            return false;
        }
        return invokeNoArg(STOP_METHODS, "stopRecording");
    }

    /**
     * Queries whether Flashback is currently mid-recording.
     *
     * @return the active-recording flag, or {@code false} if Flashback is absent / API mismatch.
     */
    public static boolean isRecording()
    {
        if (!isAvailable())
        {
            return false;
        }
        final Class<?> entry = resolveEntryClass();
        if (entry == null)
        {
            return false;
        }
        for (String name : IS_RECORDING_METHODS)
        {
            try
            {
                // getMethod only sees public methods, inherited ones included. Because invoke is
                // given a null receiver, only static methods can succeed; an instance method
                // throws here and ends the search with false.
                final Method m = entry.getMethod(name);
                final Object result = m.invoke(null);
                // The pattern match unboxes the result. Any non-Boolean return falls through to
                // the next candidate name.
                if (result instanceof Boolean b)
                {
                    return b;
                }
                // Non-boolean result — try the next candidate.
            }
            catch (NoSuchMethodException ignored)
            {
                // try next candidate
            }
            catch (Throwable thrown)
            {
                // The key carries the method name, so each failing getter is logged once, not
                // every time status is polled.
                final String key = "isRecording-" + name;
                logOnce(key, () -> LOG.warn("Flashback {}() reflective call failed: {}", name, thrown.toString()));
                return false;
            }
        }
        logOnce("isRecording-no-method", () ->
            LOG.info("Flashback has no recognised is-recording getter; treating as unknown=false"));
        return false;
    }

    /**
     * Opens a captured {@code .zip} in Flashback's replay viewer.
     *
     * <p>For each candidate name, tries a {@code (File)} signature first and falls back
     * to a {@code (String)} signature with the absolute path.
     *
     * @param replayZip the {@code .zip} file to open
     */
    public static void openReplay(File replayZip)
    {
        if (replayZip == null)
        {
            LOG.warn("openReplay called with null file");
            return;
        }
        if (!isAvailable())
        {
            return;
        }
        final Class<?> entry = resolveEntryClass();
        if (entry == null)
        {
            return;
        }
        for (String name : OPEN_REPLAY_METHODS)
        {
            try
            {
                // For each name, the (File) overload is tried before the (String) one. Only after
                // both are missing does the loop move to the next name.
                final Method m = entry.getMethod(name, File.class);
                m.invoke(null, replayZip);
                LOG.info("Flashback openReplay({}) succeeded via {}(File)", replayZip.getName(), name);
                return;
            }
            catch (NoSuchMethodException ignored)
            {
                // The String fallback is reached only from the File lookup's
                // NoSuchMethodException. It is never reached after a (File) method that exists but
                // throws.
                try
                {
                    final Method m = entry.getMethod(name, String.class);
                    m.invoke(null, replayZip.getAbsolutePath());
                    LOG.info("Flashback openReplay({}) succeeded via {}(String)", replayZip.getName(), name);
                    return;
                }
                catch (NoSuchMethodException stillNoMatch)
                {
                    // try next candidate name
                }
                catch (Throwable thrown)
                {
                    final String key = "openReplay-" + name + "-string";
                    logOnce(key, () -> LOG.warn("Flashback {}(String) call failed: {}", name, thrown.toString()));
                    // Once a matching method has been called and threw, later names are not tried,
                    // so at most one open attempt runs per call.
                    return;
                }
            }
            catch (Throwable thrown)
            {
                final String key = "openReplay-" + name + "-file";
                logOnce(key, () -> LOG.warn("Flashback {}(File) call failed: {}", name, thrown.toString()));
                return;
            }
        }
        logOnce("openReplay-no-method", () ->
            LOG.warn("No recognised Flashback open-replay method found; tried {}",
                    Arrays.toString(OPEN_REPLAY_METHODS)));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Resolves and caches the Flashback entry class. Each candidate FQCN is tried in
     * order via {@link Class#forName(String, boolean, ClassLoader)}; the first that loads
     * wins. Returns {@code null} if none match.
     */
    private static Class<?> resolveEntryClass()
    {
        final Class<?> cached = entryClassCached;
        if (cached != null)
        {
            return cached;
        }
        for (String fqcn : CANDIDATE_ENTRY_CLASSES)
        {
            try
            {
                // Passing initialize=false keeps Flashback's static initialisers from running
                // during the lookup. They run on the first reflective invoke instead. The loader
                // is the one that loaded this class.
                final Class<?> c = Class.forName(fqcn, false, FlashbackBridge.class.getClassLoader());
                // Only a successful lookup is cached. When nothing resolves, every call scans the
                // candidates again, and the per-key logOnce keeps those repeats quiet.
                entryClassCached = c;
                final String resolved = fqcn;
                logOnce("entry-class-" + resolved, () -> LOG.info("Flashback entry class resolved: {}", resolved));
                return c;
            }
            catch (ClassNotFoundException ignored)
            {
                // try next candidate
            }
            catch (Throwable thrown)
            {
                // Errors other than ClassNotFoundException, such as linkage failures, are logged
                // and the scan moves on to the next candidate instead of giving up.
                final String failed = fqcn;
                logOnce("entry-class-fail-" + failed, () ->
                    LOG.warn("Class.forName({}) threw: {}", failed, thrown.toString()));
            }
        }
        logOnce("entry-class-none", () ->
            LOG.warn("No recognised Flashback entry class on classpath; tried {}",
                    Arrays.toString(CANDIDATE_ENTRY_CLASSES)));
        return null;
    }

    /** Invokes the first matching no-arg static method across a candidate list. Logs once on no-match. */
    private static boolean invokeNoArg(String[] candidateNames, String opLabel)
    {
        final Class<?> entry = resolveEntryClass();
        if (entry == null)
        {
            return false;
        }
        for (String name : candidateNames)
        {
            try
            {
                final Method m = entry.getMethod(name);
                m.invoke(null);
                LOG.info("Flashback {} -> {}() succeeded", opLabel, name);
                return true;
            }
            catch (NoSuchMethodException ignored)
            {
                // try next candidate
            }
            catch (Throwable thrown)
            {
                // The key is built from the operation and the method name, so start and stop
                // failures on the same name are reported separately.
                final String key = opLabel + "-" + name;
                logOnce(key, () -> LOG.warn("Flashback {}() reflective call failed: {}", name, thrown.toString()));
                return false;
            }
        }
        logOnce(opLabel + "-no-method", () ->
            LOG.warn("No recognised Flashback {} method found; tried {}",
                    opLabel, Arrays.toString(candidateNames)));
        return false;
    }

    /**
     * Per-key "log exactly once per process" guarantee. Subsequent calls with the same
     * key are silently dropped.
     */
    private static void logOnce(String key, Runnable emit)
    {
        // HashSet is not thread-safe, so membership is updated under a lock. add returns false for
        // a key already present, and that is what drops repeats.
        synchronized (LOGGED_ONCE)
        {
            if (!LOGGED_ONCE.add(key))
            {
                return;
            }
        }
        // emit runs outside the lock so a slow logger cannot block other callers. The key is
        // already recorded, so an emit that fails is not retried.
        try
        {
            emit.run();
        }
        catch (Throwable thrown)
        {
            LOG.warn("logOnce[{}] emit failed: {}", key, thrown.toString());
        }
    }
}
