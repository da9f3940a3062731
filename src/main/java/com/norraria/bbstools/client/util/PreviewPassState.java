package com.norraria.bbstools.client.util;

/**
 * Global "preview pass is currently rendering" flag.
 */
public final class PreviewPassState
{
    /**
     * Written directly by callers. volatile lets readers on other threads see the current value.
     */
    public static volatile boolean PREVIEW_PASS_ACTIVE = false;

    private PreviewPassState()
    {
    }

    public static boolean isActive()
    {
        return PREVIEW_PASS_ACTIVE;
    }
}
