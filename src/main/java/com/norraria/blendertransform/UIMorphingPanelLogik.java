package com.norraria.blendertransform;

import com.norraria.bbstools.client.mixin.UIMorphingPanelSetFormInvoker;

import braridor.bbs_mod.ui.morphing.UIMorphingPanel;

/**
 * Java-Logik-Helfer für {@code UIMorphingPanelMixin}.
 */
public final class UIMorphingPanelLogik {

    private UIMorphingPanelLogik() {}

    /**
     * Setzt den {@code palette.callback} des Panels so, dass ein Klick in der
     * Palette die Form über {@code setForm} übernimmt.
     *
     * @param panel die {@code UIMorphingPanel}-Instanz; andere Objekte werden ignoriert.
     */
    public static void klickZumMorphen(Object panel) {
        // Objects other than a UIMorphingPanel are ignored, so the palette callback stays as it
        // was. Otherwise each palette pick goes straight to setForm.
        if (!(panel instanceof UIMorphingPanel selbst)) return;

        // Palette-Rückruf leitet die gewählte Form an das originale setForm weiter.
        selbst.palette.callback = form -> {
            ((UIMorphingPanelSetFormInvoker) (Object) selbst).bbstools$invokeSetForm(form);
        };
    }
}
