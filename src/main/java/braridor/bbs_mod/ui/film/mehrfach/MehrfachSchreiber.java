package braridor.bbs_mod.ui.film.mehrfach;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Schreibt einen Wert einheitlich auf den Anker-Clip und alle weiteren gewählten Clips
 */
public final class MehrfachSchreiber
{
    private MehrfachSchreiber()
    {}

    /**
     * Schreibt über {@code schreiben} auf {@code ankerWert}.
     *
     * @param anker der mit {@code ankerWert} gekoppelte Clip
     * @param ziele alle gewaehlten Clips, inklusive {@code anker}
     * @param schreiben nimmt den Modell als Parameter und schreibt den
     *                  neuen Wert in diesen Modell
     */
    public static <T extends BaseValue> void schreibe(Clip anker, List<Clip> ziele, T ankerWert, Consumer<T> schreiben)
    {
        if (ankerWert == null || schreiben == null)
        {
            return;
        }

        // nimmtDelta also checks the field type, so non-numbers and non-INTEGER ints are always
        // copied absolutely.
        boolean delta = MehrfachWert.nimmtDelta(ankerWert);
        double vorher = delta ? MehrfachWert.lies(ankerWert) : 0;

        // The anchor is written even when ziele is null or empty.
        schreiben.accept(ankerWert);

        if (ziele == null || ziele.isEmpty())
        {
            return;
        }

        // Measured after the write, so the consumer may set or increment freely. For example, 3
        // becoming 5 gives a difference of 2 for every target.
        double unterschied = delta ? MehrfachWert.lies(ankerWert) - vorher : 0;

        if (delta && unterschied == 0)
        {
            return;
        }

        DataPath pfad = MehrfachZiele.pfad(ankerWert, anker);

        if (pfad == null)
        {
            return;
        }

        for (Clip ziel : ziele)
        {
            // ziele includes the anchor, which is already written.
            if (ziel == anker)
            {
                continue;
            }

            BaseValue gegen = MehrfachZiele.gegenstueck(ziel, pfad, ankerWert);

            if (gegen == null)
            {
                continue;
            }

            // Delta adds the anchor's change. Otherwise the same consumer is run again on each
            // target.
            if (delta)
            {
                MehrfachWert.addiere(gegen, unterschied);
            }
            else
            {
                // Valid because gegenstueck returns only values of the same class as ankerWert.
                @SuppressWarnings("unchecked")
                Consumer<BaseValue> roh = (Consumer<BaseValue>) (Consumer<?>) schreiben;

                roh.accept(gegen);
            }
        }
    }
}
