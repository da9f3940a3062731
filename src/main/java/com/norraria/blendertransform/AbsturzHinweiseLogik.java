package com.norraria.blendertransform;

import braridor.bbs_mod.client.AbsturzHinweise;

/**
 * Reicht den Absturz-Hinweistext von BBS durch.
 */
public final class AbsturzHinweiseLogik
{
    private AbsturzHinweiseLogik() {}

    /** Text aus {@link AbsturzHinweise#text()}. */
    public static String text()
    {
        // Delegates on every call; nothing is cached here.
        return AbsturzHinweise.text();
    }
}
