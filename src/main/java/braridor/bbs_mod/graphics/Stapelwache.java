package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Liest die Tiefe eines {@link PoseStack} per Reflexion und meldet Arbeiten,
 * die den Stapel nicht so zuruecklassen, wie sie ihn vorfanden.
 */
public final class Stapelwache
{
    private static java.lang.reflect.Field tiefenFeld;
    /**
     * After the first failure reflection is never tried again, and tiefe returns -1 for the rest
     * of the run.
     */
    private static boolean feldKaputt;

    /**
     * Die Tiefe des Stapels, oder -1, wenn kein Stapel da ist oder sich das
     * Feld nicht lesen laesst.
     */
    public static int tiefe(PoseStack stapel)
    {
        if (stapel == null || feldKaputt)
        {
            return -1;
        }

        try
        {
            if (tiefenFeld == null)
            {
                // The name must match PoseStack's field at runtime. If it does not, the -1
                // fallback takes over.
                java.lang.reflect.Field f = PoseStack.class.getDeclaredField("lastIndex");

                f.setAccessible(true);
                tiefenFeld = f;
            }

            return tiefenFeld.getInt(stapel);
        }
        catch (Throwable t)
        {
            feldKaputt = true;

            Messpunkt.stoerung("stapelwache.feld", String.valueOf(t));

            return -1;
        }
    }

    /** Der Name des zuletzt betretenen Abschnitts. */
    private static volatile String letzterAbschnitt = "(keiner)";

    /** Merkt sich, welcher Abschnitt zuletzt erreicht wurde. */
    public static void abschnitt(String name)
    {
        // Volatile, so a reader on another thread sees the latest name.
        letzterAbschnitt = name;
    }

    public static String letzterAbschnitt()
    {
        return letzterAbschnitt;
    }

    /** Fuehrt die Arbeit aus und meldet, wenn sich die Stapeltiefe dabei veraendert hat. */
    public static void pruefen(String stelle, PoseStack stapel, Runnable arbeit)
    {
        // Read before the work starts. -1 means the depth is unknown, and then no report is made
        // afterwards.
        int vorher = tiefe(stapel);

        try
        {
            arbeit.run();
        }
        finally
        {
            // Checked in finally, so a mismatch is reported even when the work throws.
            int nachher = tiefe(stapel);

            if (vorher >= 0 && nachher != vorher)
            {
                Messpunkt.stoerung("stapel.liegengelassen", stelle + ": " + vorher + " -> " + nachher);
            }
        }
    }

    private Stapelwache()
    {}
}
