package braridor.bbs_mod.graphics;

import com.mojang.logging.LogUtils;

import java.util.Properties;

import braridor.bbs_mod.client.BBSRendering;

import org.slf4j.Logger;

/**
 * Einfache Zaehler fuer Diagnosezwecke, abgelegt als Systemeigenschaften.
 * Gezaehlt wird nur, wenn die Eigenschaft bbs.mess gesetzt ist.
 */
public final class Messpunkt
{
    /**
     * Key that switches counting on; stoerung ignores it.
     */
    private static final String SCHALTER = "bbs.mess";
    private static final String VORSATZ = SCHALTER + '.';

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Haelt eine Stoerung fest (unabhaengig vom Schalter) und meldet sie je
     * Stelle nur einmal im Log.
     */
    public static void stoerung(String stelle, String was)
    {
        // The failure text is overwritten on every call. The marker below limits logging to one
        // line per stelle until leeren removes it.
        System.setProperty(VORSATZ + '!' + stelle, was == null ? "?" : was);

        if (System.getProperty(VORSATZ + "?gemeldet!" + stelle) == null)
        {
            System.setProperty(VORSATZ + "?gemeldet!" + stelle, "1");

            LOGGER.warn("[bbs messpunkt] STOERUNG {}: {}", stelle, was);
        }
    }

    public static void zaehle(String stelle)
    {
        zaehle(stelle, null);
    }

    /**
     * Zaehlt die Pipeline eines Modells, getrennt nach Welt und UI.
     */
    public static void modellPipeline(String modellId, Object pipeline)
    {
        if (System.getProperty(SCHALTER) == null)
        {
            return;
        }

        String wo = BBSRendering.isRenderingWorld() ? ".welt" : ".ui";

        zaehle("mi." + modellId + wo, String.valueOf(pipeline));
    }

    /**
     * Erhoeht den Zaehler der Stelle und merkt sich optional die zuletzt
     * gemeldete Einzelheit.
     */
    public static void zaehle(String stelle, String einzelheit)
    {
        if (System.getProperty(SCHALTER) == null)
        {
            return;
        }

        String schluessel = VORSATZ + stelle;
        // For example, two calls to zaehle("netz.leer", "x") leave bbs.mess.netz.leer = 2 and
        // bbs.mess.~netz.leer = x.
        long alt = Long.parseLong(System.getProperty(schluessel, "0"));

        System.setProperty(schluessel, String.valueOf(alt + 1));

        if (einzelheit != null)
        {
            System.setProperty(VORSATZ + "~" + stelle, einzelheit);
        }
    }

    public static boolean istAn()
    {
        return System.getProperty(SCHALTER) != null;
    }

    /**
     * Beschreibt bis zu {@code tiefe} Aufrufer aus dem Stapel, wobei die
     * erste eigene Klasse und die Messklassen uebersprungen werden.
     */
    public static String rufer(int tiefe)
    {
        StringBuilder text = new StringBuilder();
        StackTraceElement[] stapel = Thread.currentThread().getStackTrace();
        int gefunden = 0;
        String eigene = null;

        for (StackTraceElement e : stapel)
        {
            // Only frames from the listed package prefixes are considered, which also drops the
            // Thread.getStackTrace frame.
            if (!e.getClassName().startsWith("braridor.") && !e.getClassName().startsWith("com.norraria."))
            {
                continue;
            }

            if (e.getClassName().endsWith("Messpunkt") || e.getClassName().endsWith("Batcher2D"))
            {
                continue;
            }

            /* Die erste gefundene Klasse ist die rufende selbst und wird ausgelassen. */
            if (eigene == null)
            {
                eigene = e.getClassName();
            }

            // Every frame of that class is skipped, not just the first, so recursion through it
            // does not show. For example, called from GehaltenesNetz.messen, rufer(3) lists up to
            // three frames of other classes joined by " <- ", or returns an empty string if there
            // are none.
            if (e.getClassName().equals(eigene))
            {
                continue;
            }

            if (gefunden > 0)
            {
                text.append(" <- ");
            }

            text.append(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)).append('.').append(e.getMethodName()).append(':').append(e.getLineNumber());

            gefunden += 1;

            if (gefunden >= tiefe)
            {
                break;
            }
        }

        return text.toString();
    }

    /**
     * Schaltet das Zaehlen ein oder aus.
     */
    public static String an(boolean ein)
    {
        if (ein)
        {
            System.setProperty(SCHALTER, "1");
        }
        else
        {
            // Counters are kept when switching off; only leeren removes them.
            System.clearProperty(SCHALTER);
        }

        return ein ? "an" : "aus";
    }

    public static String leeren()
    {
        for (String name : System.getProperties().stringPropertyNames())
        {
            // The switch key lacks the trailing dot and is not cleared, so counting stays on if it
            // was on.
            if (name.startsWith(VORSATZ))
            {
                System.clearProperty(name);
            }
        }

        return "geleert";
    }

    /**
     * Listet alle gesetzten Zaehler sortiert auf.
     */
    public static String bericht()
    {
        StringBuilder text = new StringBuilder();
        Properties eigenschaften = System.getProperties();

        // Names are sorted as strings, so "!" failure entries come before counters starting with a
        // letter or digit, and "~" detail entries come after them.
        eigenschaften.stringPropertyNames().stream().filter((s) -> s.startsWith(VORSATZ)).sorted().forEach((name) -> text.append(name.substring(VORSATZ.length())).append(" = ").append(System.getProperty(name)).append('\n'));

        return text.length() == 0 ? "(kein zaehler gesetzt -- schalter an?)" : text.toString();
    }

    private Messpunkt()
    {}
}
