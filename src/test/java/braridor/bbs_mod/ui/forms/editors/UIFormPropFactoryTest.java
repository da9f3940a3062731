package braridor.bbs_mod.ui.forms.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;

import org.junit.jupiter.api.Test;

/**
 * A control made by the property factory follows the form value its supplier names now, not the
 * one it was built for, and takes that value's limits.
 */
class UIFormPropFactoryTest
{
    ValueInt wert = new ValueInt("a", 3);

    @Test
    void controlFolgtDemAktuellenWert()
    {
        UIFormPropFactory fabrik = new UIFormPropFactory();
        UITrackpad zahl = fabrik.zahl(() -> this.wert);
        ValueInt alt = this.wert;

        this.wert = new ValueInt("a", 8, 0, 5);
        fabrik.sync();

        assertEquals(5, zahl.getValue());

        zahl.callback.accept(2.9D);

        assertEquals(2, this.wert.get());
        assertEquals(3, alt.get());
    }
}
