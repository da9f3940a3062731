package com.norraria.blendertransform;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;

/**
 * Logik der Welt-Überschreibungen (Tageszeit/Blockentities).
 */
public final class WeltUeberschreibungLogik {
    private WeltUeberschreibungLogik() {}

    /** Tageszeit-Überschreibung aus BBSRendering. */
    public static Long tageszeit() {
        return BBSRendering.getTimeOfDay();
    }

    /** Blockentities unterdrücken, wenn der Chroma-Himmel an ist und das Terrain nicht gezeigt wird. */
    public static boolean blockentitiesUnterdruecken() {
        // True only with the chroma sky on and its terrain option off; either setting alone never
        // suppresses.
        return BBSSettings.chromaSkyEnabled.get() && !BBSSettings.chromaSkyTerrain.get();
    }
}
