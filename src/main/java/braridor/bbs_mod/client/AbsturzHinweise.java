/*
 * Keeps the most recently seen distinct render errors, at most five, and formats them as a report
 * with up to six stack frames each. merken and text synchronize on the class, so recording and
 * reporting from different threads share one consistent map.
 */
package braridor.bbs_mod.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.forms.forms.Form;

/**
 * Merkt sich die zuletzt gefangenen Render-Fehler, zusammengefasst nach Form-Art und Fehler,
 * in einer kleinen, festen Menge.
 */
public final class AbsturzHinweise
{
    private static final int GRENZE = 5;

    private static final int ZEILEN = 6;

    /**
     * Insertion order doubles as recency: merken removes and re-inserts a key, which moves it to
     * the end, so the first key is the oldest.
     */
    private static final Map<String, Eintrag> EINTRAEGE = new LinkedHashMap<>();

    public static synchronized void merken(Form form, Throwable fehler)
    {
        String art = form == null ? "null" : form.getClass().getSimpleName();
        // Errors count as the same when the form class, exception class and message all match; a
        // null message appears as "null" in the key.
        String schluessel = art + ":" + fehler.getClass().getName() + ":" + fehler.getMessage();
        Eintrag eintrag = EINTRAEGE.remove(schluessel);

        if (eintrag == null)
        {
            // Only the first occurrence's throwable and display name are kept; repeats only
            // increase anzahl.
            eintrag = new Eintrag(art, form == null ? "" : String.valueOf(form.getDisplayName()), fehler);
        }

        eintrag.anzahl++;

        EINTRAEGE.put(schluessel, eintrag);

        // Example: a sixth distinct error raises the size to 6, so the entry seen least recently
        // is dropped.
        while (EINTRAEGE.size() > GRENZE)
        {
            EINTRAEGE.remove(EINTRAEGE.keySet().iterator().next());
        }
    }

    public static synchronized String text()
    {
        if (EINTRAEGE.isEmpty())
        {
            return "no caught render errors";
        }

        StringBuilder text = new StringBuilder(EINTRAEGE.size() + " caught render error(s), latest last");
        List<Eintrag> liste = new ArrayList<>(EINTRAEGE.values());

        for (Eintrag eintrag : liste)
        {
            text.append("\n\t\t").append(eintrag.art).append(" \"").append(eintrag.name).append("\" x").append(eintrag.anzahl)
                .append(": ").append(eintrag.fehler);

            StackTraceElement[] stapel = eintrag.fehler.getStackTrace();

            for (int i = 0; i < Math.min(ZEILEN, stapel.length); i++)
            {
                text.append("\n\t\t\tat ").append(stapel[i]);
            }
        }

        return text.toString();
    }

    private AbsturzHinweise()
    {}

    private static final class Eintrag
    {
        private final String art;
        private final String name;
        private final Throwable fehler;
        private int anzahl;

        private Eintrag(String art, String name, Throwable fehler)
        {
            this.art = art;
            this.name = name;
            this.fehler = fehler;
        }
    }
}
