package braridor.bbs_mod.ui.framework.elements.utils;

/**
 * Debug-Zaehler fuer gezeichnete Elemente.
 * <p>
 * Mit {@code -Dbbs.zeichenfuehler=true} wird jedes gemeldete Element (bis zur
 * Grenze) mit laufender Nummer auf stderr ausgegeben.
 */
public class Zeichenfuehler
{
    /** Hoechstzahl der Ausgaben. */
    private static final int GRENZE = 20_000;

    /**
     * Read once, when the class loads; setting the property later has no effect.
     */
    private static final boolean AN = Boolean.getBoolean("bbs.zeichenfuehler");

    private static int zaehler;

    public static void vor(Object element)
    {
        // Once GRENZE lines have been printed, further calls print nothing.
        if (AN && zaehler < GRENZE)
        {
            zaehler++;
            System.err.println("[zeichenfuehler " + zaehler + "] " + element.getClass().getName());
        }
    }
}
