package com.norraria.bbstools.client.tracker;

/**
 * Manual-toggle state for the sprint-FOV feature.
 *
 * Controlled by the {@code /bbstools sprintfov on/off/toggle} client
 * command.
 */
public final class SprintFovState {
    /**
     * True when sprint FOV is wanted on. Set by the
     * {@code /bbstools sprintfov} client command.
     */
    public static volatile boolean MANUAL_SPRINT = false;

    /**
     * Static holder only, never instantiated. The volatile flag is the class's whole state.
     */
    private SprintFovState() {}
}
