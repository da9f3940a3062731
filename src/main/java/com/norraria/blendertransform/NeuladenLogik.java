package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;

/** Laedt die Sprache neu und verwirft geladene Klaenge. */
public final class NeuladenLogik {
    private NeuladenLogik() {}

    public static void spracheNeuladen() {
        // Reloads with the current language key, so the selected language stays.
        BBSModClient.reloadLanguage(BBSModClient.getLanguageKey());
    }

    public static void klaengeVerwerfen() {
        BBSModClient.getSounds().deleteSounds();
    }
}
