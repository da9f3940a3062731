package com.norraria.blendertransform;

import braridor.bbs_mod.client.BBSRendering;

/**
 * Logik der Regenstärke-Überschreibung.
 */
public final class WetterUeberschreibungLogik {
    private WetterUeberschreibungLogik() {}

    /** Regenpegel aus BBSRendering; {@code null}, wenn dort keiner gesetzt ist. */
    public static Float regenpegel() {
        Double faktor = BBSRendering.getWeather();
        // Null passes through unchanged; a set value is narrowed from double to float.
        return faktor == null ? null : faktor.floatValue();
    }
}
