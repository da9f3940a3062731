/*
 * Evaluates a scripted driver expression. It builds the variable names ("frame" followed by each
 * listed variable's name) and fetches a parsed RigAusdruck from the driver's cache, or parses and
 * stores one. It then fills the values with the driver's current frame and the supplied variable
 * values and returns the result as a float. A failed parse is cached as null, so later calls count
 * it and return NaN without parsing again; a NaN result from evaluation is counted and becomes 0.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/* === Script-Ausdruecke ===
 *
 * Parsen und Rechnen laufen in {@link RigAusdruck}; hier nur Variablen-Abbildung.
 */

final class RigTreiberSkript
{
    private RigTreiberSkript()
    {}

    static float wert(RigTreiber treiber, MapType t, ListType vs, float[] werte)
    {
        String text = t.getString("ausdruck", "");

        // A missing or empty expression yields 0 and is not counted.
        if (text == null || text.isEmpty())
        {
            return 0F;
        }

        List<String> namen = new ArrayList<>();

        namen.add("frame");

        /* Variablen folgen nach "frame" in der Reihenfolge der Liste; der Ausdruck
         * findet seine Werte unter derselben Bezeichnung. */
        for (int i = 0; vs != null && i < vs.size(); i++)
        {
            namen.add(vs.getMap(i).getString("name", "var"));
        }

        // The NUL separator keeps the expression apart from the names, so the same text with other
        // variable names gets its own parse; e.g. "a+b" with names frame, a, b gives the key
        // "a+b\0frame,a,b".
        String schluessel = text + "\0" + String.join(",", namen);
        RigAusdruck a = treiber.ausdruecke.get(schluessel);

        if (a == null)
        {
            // A key present with a null value marks an earlier parse failure; containsKey tells
            // that apart from a key never seen.
            if (treiber.ausdruecke.containsKey(schluessel))
            {
                treiber.zaehle("SCRIPTED:" + text);

                return Float.NaN;
            }

            try
            {
                a = RigAusdruck.parse(text, namen);
            }
            catch (RuntimeException e)
            {
                treiber.ausdruecke.put(schluessel, null);
                treiber.zaehle("SCRIPTED:" + text);

                return Float.NaN;
            }

            treiber.ausdruecke.put(schluessel, a);
        }

        double[] vars = new double[namen.size()];

        vars[0] = treiber.bild;

        // Copies only as far as both arrays reach: missing values stay 0 and extra ones are
        // dropped, e.g. three names and five values copy werte[0] and werte[1].
        for (int i = 0; i < werte.length && i + 1 < vars.length; i++)
        {
            vars[i + 1] = werte[i];
        }

        double v = a.wert(vars);

        if (Double.isNaN(v))
        {
            treiber.zaehle("SCRIPTED-rechenfehler:" + text);

            return 0F;
        }

        return (float) v;
    }
}
