/*
 * While the orthographic view is active, pushes every fog distance far beyond view; with no fog
 * data or a perspective view the fog is left untouched.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.client.BBSRendering;

import net.minecraft.client.renderer.fog.FogData;

/** Schiebt den Nebel in der orthografischen Ansicht weit weg. */
public final class OrthoNebelLogik {
    /**
     * Start and end stay 1000 apart, so the fog band keeps a positive width.
     */
    private static final float START = 1000000F;
    private static final float ENDE = 1001000F;

    private OrthoNebelLogik() {}

    public static void nebelWegschieben(FogData daten) {
        if (daten == null || !BBSRendering.isOrthoActive()) {
            return;
        }

        daten.environmentalStart = START;
        daten.environmentalEnd = ENDE;
        daten.renderDistanceStart = START;
        daten.renderDistanceEnd = ENDE;
        daten.skyEnd = ENDE;
        daten.cloudEnd = ENDE;
    }
}
