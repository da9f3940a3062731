package com.norraria.bbstools.diag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured runtime-diagnostics framework. Subsystems emit their state
 * through this class as single, greppable log lines.
 *
 * <h3>Output format</h3>
 * One log line per event, formatted as
 * <pre>[BBSDIAG/&lt;feature&gt;] event=&lt;name&gt; key1=val1 key2=val2 ...</pre>
 * The {@code [BBSDIAG/...]} prefix is greppable across one or many log files.
 *
 * <h3>Builder usage</h3>
 * <pre>
 * BBSDiag.feature("render")
 *        .event("frame")
 *        .field("thirdPartyPhaseType", "DEFAULT")
 *        .field("worldParts", 4032)
 *        .throttled1Hz()
 *        .emit();
 * </pre>
 *
 * <h3>Throttling</h3>
 * Hot-path callers (per frame, per dispatch) should throttle, otherwise the
 * log file grows quickly. Four throttling strategies are supported via the
 * builder:
 * <ul>
 *   <li>{@link Builder#throttled1Hz()} — emit at most once per wall-clock second.</li>
 *   <li>{@link Builder#throttledEveryMs(long)} — emit at most once per N ms.</li>
 *   <li>{@link Builder#throttledEveryNth(long)} — emit every Nth call.</li>
 *   <li>{@link Builder#sticky(String)} — emit once per key, then never again.</li>
 * </ul>
 * Without one of these, every call emits.
 *
 * <h3>Threading</h3>
 * Throttle state lives in ConcurrentHashMaps keyed on (feature, event) or
 * (feature, sticky key).
 *
 * <h3>Disable globally</h3>
 * Set {@link #ENABLED} to {@code false} to turn all output off. The
 * framework defaults to enabled.
 */
public final class BBSDiag
{
    /**
     * Global on/off switch. {@code static volatile} so it can be toggled at
     * runtime.
     */
    public static volatile boolean ENABLED = true;

    private BBSDiag()
    {
    }

    /**
     * Start building an event for the given feature. The string is used as the
     * log-prefix tag — keep it lowercase, no spaces (e.g. "dispatch",
     * "render", "intro", "i18n", "resource").
     */
    public static Builder feature(String name)
    {
        return new Builder(name);
    }

    private enum Throttle
    {
        ALWAYS,
        RATE,
        NTH,
        STICKY
    }

    public static final class Builder
    {
        private final String feature;
        /**
         * Used when event() is never called.
         */
        private String event = "log";
        private final Map<String, Object> fields = new LinkedHashMap<>();
        private Throttle throttle = Throttle.ALWAYS;
        private long throttleNanos;
        private long throttleNth;
        private String stickyKey;
        private boolean asWarn;
        private boolean asError;

        private Builder(String feature)
        {
            this.feature = feature;
        }

        public Builder event(String e)
        {
            this.event = e;

            return this;
        }

        public Builder field(String name, Object value)
        {
            this.fields.put(name, value);

            return this;
        }

        /** Emit at most once per wall-clock second per (feature, event). */
        public Builder throttled1Hz()
        {
            this.throttle = Throttle.RATE;
            this.throttleNanos = 1_000_000_000L;

            return this;
        }

        /** Emit at most once per {@code ms} wall-clock milliseconds per (feature, event). */
        public Builder throttledEveryMs(long ms)
        {
            this.throttle = Throttle.RATE;
            // Converted to nanoseconds, so 250 ms becomes 250_000_000.
            this.throttleNanos = ms * 1_000_000L;

            return this;
        }

        /** Emit every {@code n}-th call per (feature, event). 1 == every call, 60 == once per 60 calls. */
        public Builder throttledEveryNth(long n)
        {
            // n must be at least 1, because emit takes the call count modulo n.
            this.throttle = Throttle.NTH;
            this.throttleNth = n;

            return this;
        }

        /** Emit once per {@code key} per session, ever. Use for "first time" markers. */
        public Builder sticky(String key)
        {
            this.throttle = Throttle.STICKY;
            this.stickyKey = key;

            return this;
        }

        /** Promote this event to warn level (default is info). */
        public Builder asWarn()
        {
            this.asWarn = true;

            return this;
        }

        /** Promote this event to error level (default is info). */
        public Builder asError()
        {
            this.asError = true;

            return this;
        }

        /** Render the line and (if throttling allows) emit it. Cheap no-op when {@link BBSDiag#ENABLED} is false. */
        public void emit()
        {
            // Checked before any throttle state is touched, so disabled calls leave counters and
            // timestamps unchanged.
            if (!BBSDiag.ENABLED)
            {
                return;
            }

            // Rate and count throttles key on feature and event only, so builders with different
            // fields share one throttle.
            String tk = this.feature + '/' + this.event;

            switch (this.throttle)
            {
                case RATE:
                {
                    // Elapsed time is taken as a difference of nanoTime values, not from a clock
                    // reading.
                    long now = System.nanoTime();
                    Long last = LAST_EMIT_NANOS.get(tk);

                    if (last != null && (now - last) < this.throttleNanos)
                    {
                        return;
                    }

                    // The first call for a key always emits, since no earlier time is stored.
                    LAST_EMIT_NANOS.put(tk, now);

                    break;
                }
                case NTH:
                {
                    // merge bumps the counter atomically, so concurrent callers each get a
                    // distinct number.
                    long n = CALL_COUNT.merge(tk, 1L, Long::sum);

                    // The first call emits, then every n-th one after it. With n = 60 that is
                    // calls 1, 61, 121 and so on.
                    if ((n - 1) % this.throttleNth != 0)
                    {
                        return;
                    }

                    break;
                }
                case STICKY:
                {
                    // Sticky keys are scoped by feature, not event, so two events in one feature
                    // share a key.
                    String k = this.feature + '/' + this.stickyKey;

                    // putIfAbsent lets exactly one caller win, even across threads. Every later
                    // call returns here.
                    if (STICKY_EMITTED.putIfAbsent(k, Boolean.TRUE) != null)
                    {
                        return;
                    }

                    break;
                }
                default:
                {
                    break;
                }
            }

            StringBuilder sb = new StringBuilder(64);
            sb.append("[BBSDIAG/").append(this.feature).append("] event=").append(this.event);

            for (Map.Entry<String, Object> e : this.fields.entrySet())
            {
                sb.append(' ').append(e.getKey()).append('=').append(stringify(e.getValue()));
            }

            String line = sb.toString();
            Logger log = logger(this.feature);

            // Error takes precedence when both asError and asWarn are set.
            if (this.asError)
            {
                log.error(line);
            }
            else if (this.asWarn)
            {
                log.warn(line);
            }
            else
            {
                log.info(line);
            }
        }

        private static String stringify(Object v)
        {
            if (v == null) return "null";
            // Floats and doubles print with four decimals, so 0.5f gives 0.5000.
            if (v instanceof Float f) return String.format("%.4f", f);
            if (v instanceof Double d) return String.format("%.4f", d);
            return v.toString();
        }
    }

    // ----- internal state -----------------------------------------------------

    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();
    /**
     * Throttle state is static, so every builder shares it for the process lifetime and it is
     * never cleared.
     */
    private static final ConcurrentHashMap<String, Long> LAST_EMIT_NANOS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> CALL_COUNT = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> STICKY_EMITTED = new ConcurrentHashMap<>();

    private static Logger logger(String feature)
    {
        // There is one logger per feature, named "bbstools/" plus the feature, created on first
        // use and then cached.
        return LOGGERS.computeIfAbsent(feature, f -> LoggerFactory.getLogger("bbstools/" + f));
    }
}
