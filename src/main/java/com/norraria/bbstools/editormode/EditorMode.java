package com.norraria.bbstools.editormode;

import net.minecraft.world.entity.Mob;

/**
 * Global flags telling BBS-Tools whether it should leave mobs alone.
 */
public final class EditorMode
{
    /** True while editor mode is active. */
    public static volatile boolean ACTIVE = false;

    /**
     * True while a video export is running. While set, editor mode does not
     * cause any bypass.
     */
    public static volatile boolean VIDEO_EXPORT_ACTIVE = false;

    private EditorMode() {}

    /**
     * @return true when BBS-Tools should NOT touch the entity right now:
     *         editor mode is active, no video export is in progress and
     *         the entity is not null.
     */
    public static boolean shouldBypass(Mob entityOrNull)
    {
        // Both flags are volatile, so a change made on another thread is seen on the next call.
        if (!ACTIVE) return false;
        // A running video export overrides editor mode.
        if (VIDEO_EXPORT_ACTIVE) return false;
        // A null entity never bypasses, even in editor mode.
        return entityOrNull != null;
    }
}
