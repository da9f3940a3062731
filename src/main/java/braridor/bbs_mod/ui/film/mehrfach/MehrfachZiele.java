package braridor.bbs_mod.ui.film.mehrfach;

import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Ziele für mehrfach Aktionen
 */
public final class MehrfachZiele
{
    private MehrfachZiele()
    {}

    /**
     * Der relative Pfad von {@code anker} zu {@code ankerWert}
     */
    public static DataPath pfad(BaseValue ankerWert, Clip anker)
    {
        // The path is relative to the anchor clip, so it can be resolved again on other clips.
        return ankerWert == null || anker == null ? null : ankerWert.getRelativePath(anker);
    }

    /**
     * Der Value-Modell auf {@code ziel} an {@code pfad} innerhalb des Baums
     */
    public static BaseValue gegenstueck(Clip ziel, DataPath pfad, BaseValue vorlage)
    {
        if (ziel == null || pfad == null || vorlage == null)
        {
            return null;
        }

        BaseValue wert = ziel.findRecursively(pfad);

        // A path that resolves to the clip itself is rejected, so a whole clip is never written as
        // a field.
        if (wert == null || wert == ziel)
        {
            return null;
        }

        // Only an exact class match counts, not a subclass. Callers' casts rely on this.
        return wert.getClass() == vorlage.getClass() ? wert : null;
    }
}
