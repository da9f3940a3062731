/*
 * Writes one scalar component of a value on the anchor clip, then repeats the write on the
 * matching value of every other multi-selected clip. In drag input with delta writing on, each
 * target's own component shifts by the anchor's change; otherwise each target gets the same new
 * number.
 */
package braridor.bbs_mod.ui.film.mehrfach;

import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Schreibt einen skalaren Anteil eines {@link BaseValueBasic} auf alle gewählten Clips
 */
public final class MehrfachKomponente
{
    private MehrfachKomponente()
    {}

    /**
     * Schreibt den neuen Wert {@code neu}.
     *
     * @param lesen liest den skalaren Wert aus {@code W}
     * @param schreiben setzt den skalaren Ziel-Wert in {@code W}
     */
    public static <W> void schreibe(IUIClipsDelegate editor, BaseValueBasic<W> ankerWert, ToDoubleFunction<W> lesen, ObjDoubleConsumer<W> schreiben, double neu)
    {
        if (ankerWert == null || editor == null)
        {
            return;
        }

        // The mode and the old value are taken before the anchor edit; read afterwards, the
        // difference would always be 0.
        boolean delta = MehrfachWert.gesteIstZug();
        double vorher = lesen.applyAsDouble(ankerWert.get());

        BaseValue.edit(ankerWert, (value) -> schreiben.accept(value.get(), neu));

        Clip anker = editor.getClip();

        double unterschied = neu - vorher;

        if (anker == null)
        {
            return;
        }

        DataPath pfad = MehrfachZiele.pfad(ankerWert, anker);

        // A zero delta would change nothing, so the targets are skipped; an absolute write still
        // runs, since targets may differ from the anchor.
        if (pfad == null || (delta && unterschied == 0))
        {
            return;
        }

        for (Clip ziel : editor.getMehrfachZiele())
        {
            if (ziel == anker)
            {
                continue;
            }

            BaseValue gegen = MehrfachZiele.gegenstueck(ziel, pfad, ankerWert);

            if (!(gegen instanceof BaseValueBasic<?>))
            {
                continue;
            }

            @SuppressWarnings("unchecked")
            BaseValueBasic<W> zielWert = (BaseValueBasic<W>) gegen;
            // Example: the anchor goes from 2 to 5, a difference of 3, so a target at 10 becomes
            // 13 in delta mode and 5 otherwise.
            double wert = delta ? lesen.applyAsDouble(zielWert.get()) + unterschied : neu;

            BaseValue.edit(zielWert, (value) -> schreiben.accept(value.get(), wert));
        }
    }
}
