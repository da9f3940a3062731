package braridor.bbs_mod.ui.film.mehrfach;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;
import braridor.bbs_mod.settings.values.numeric.ValueDouble;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.settings.values.numeric.ValueLong;
import braridor.bbs_mod.ui.framework.elements.input.UINumericInput;

/**
 * Entscheidet für einen Feldtyp über Gleich- oder Deltaschreiben, und liest
 * (optional) numerischen Wert
 */
public final class MehrfachWert
{
    private MehrfachWert()
    {}

    /**
     * True, wenn ein Eintrag per Delta geschrieben werden soll
     */
    public static boolean nimmtDelta(BaseValue wert)
    {
        // Delta applies only while the current input is a drag.
        if (!gesteIstZug())
        {
            return false;
        }

        /* Nur ValueInt vom Subtyp INTEGER wird per Delta geschrieben */
        if (wert instanceof ValueInt ganz && ganz.getSubtype() != ValueInt.Subtype.INTEGER)
        {
            return false;
        }

        // Other ValueInt subtypes were rejected above. Every other number type takes delta, and
        // non-numbers never do.
        return wert instanceof BaseValueNumber;
    }

    /**
     * True, wenn Delta-Schreiben eingeschaltet ist und die aktuelle Eingabeart "Zug" ist
     */
    public static boolean gesteIstZug()
    {
        if (!BBSSettings.editorMultiClipDelta.get())
        {
            return false;
        }

        // Both the setting and the drag input mode must hold.
        return UINumericInput.getEingabeart() == UINumericInput.Eingabeart.ZUG;
    }

    /**
     * Skalarer Wert als {@code double}, oder 0 bei keiner Zahl
     */
    public static double lies(BaseValue wert)
    {
        // Non-numbers read as 0, so their difference is always 0.
        return wert instanceof BaseValueNumber<?> zahl ? zahl.get().doubleValue() : 0;
    }

    /**
     * Addiert {@code delta} auf den numerischen Wert, {@code false} wenn
     * {@code wert} keine Zahl ist
     */
    public static boolean addiere(BaseValue wert, double delta)
    {
        if (wert instanceof ValueInt ganz)
        {
            // Rounded to the nearest integer: 4 + 1.6 = 5.6 gives 6.
            ganz.set((int) Math.round(ganz.get() + delta));

            return true;
        }

        if (wert instanceof ValueFloat komma)
        {
            // The sum is computed in double and narrowed back to float.
            komma.set((float) (komma.get() + delta));

            return true;
        }

        if (wert instanceof ValueDouble doppelt)
        {
            doppelt.set(doppelt.get() + delta);

            return true;
        }

        if (wert instanceof ValueLong lang)
        {
            lang.set(Math.round(lang.get() + delta));

            return true;
        }

        // Other number types are left unchanged.
        return false;
    }
}
