package com.norraria.bbstools.debug;

import java.util.Optional;

/**
 * Contract for a debug module: it reports status, stats and an optional HUD section.
 */
public interface IFeatureDebugger
{
    /** Short human-readable feature name (e.g. {@code "frustum"}). */
    public String getName();

    /** Append a short status summary. */
    public void writeStatus(StringBuilder sb);

    /** Append a longer report. */
    public void writeStats(StringBuilder sb);

    /**
     * Modules that do not override this report themselves as always enabled.
     */
    default boolean isEnabled()
    {
        // Standard: Module sind standardmaessig aktiv.
        return true;
    }

    /** Toggles the module; the default implementation ignores it. */
    default void setEnabled(boolean enabled)
    {
        // noop — defaulted features are always-on
    }

    /** Optional freeform subcommand handler. Returns {@code null} when not handled. */
    default String unterbefehl(String verb, String[] args)
    {
        // null means the verb was not handled.
        return null;
    }

    /** List of subcommands the module understands. */
    default String unterbefehleHilfe()
    {
        // This is the help text when a module defines no subcommands.
        return "keine";
    }

    /** HUD section contributed by this module, empty if none. */
    default Optional<FeatureHudSection> hud()
    {
        return Optional.empty();
    }

    /** Module order; defaults to 100. */
    default int priority()
    {
        // Modules that do not override this all share priority 100.
        return 100;
    }

    /** HUD section returned from {@link #hud()}. */
    public static interface FeatureHudSection
    {
        /** Vertical space the section needs. */
        public int height();

        /** Draw the section starting at ({@code x}, {@code y}). */
        public void render(int x, int y);
    }
}
