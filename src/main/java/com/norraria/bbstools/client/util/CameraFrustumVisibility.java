package com.norraria.bbstools.client.util;

/**
 * Toggleable global "hide my replay frustums" flag.
 *
 * <p>Default: visible.
 */
public final class CameraFrustumVisibility
{
    /**
     * volatile makes a change on one thread visible to readers on other threads without locking.
     */
    public static volatile boolean visible = true;

    private CameraFrustumVisibility()
    {}

    public static void toggle()
    {
        visible = !visible;
    }
}
