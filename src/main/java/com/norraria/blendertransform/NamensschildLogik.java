package com.norraria.blendertransform;

import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.MobForm;

/** Unterdrueckt das Namensschild, wenn die aktuelle Form eine Spieler-Mobform ist. */
public final class NamensschildLogik {
    private NamensschildLogik() {}

    /**
     * A null current form, or a non-player MobForm, keeps the name tag.
     */
    public static boolean unterdruecken() {
        return FormUtilsClient.getCurrentForm() instanceof MobForm form && form.isPlayer();
    }
}
