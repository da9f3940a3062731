package braridor.bbs_mod.forms.renderers.utils;

/* Haelt einen wiederverwendeten FormFrameCache fuer einen Zeichenvorgang.
 * Ein Aufrufer legt ihn vor dem Zeichnen an und gibt ihn danach wieder frei. */
public final class BildFrameCache
{
    /* Wird bei jedem Anlegen zurueckgesetzt und wiederverwendet */
    private static final FormFrameCache WIEDERVERWENDET = new FormFrameCache();
    /**
     * Null means no drawing pass is active.
     */
    private static FormFrameCache aktuell;

    private BildFrameCache()
    {}

    /* Setzt den wiederverwendeten Zwischenspeicher zurueck und macht ihn zum aktuellen */
    public static FormFrameCache anlegen()
    {
        // Every call returns the same shared instance. A nested anlegen would wipe the data of the
        // pass already using it.
        WIEDERVERWENDET.reset();
        aktuell = WIEDERVERWENDET;

        return aktuell;
    }

    public static FormFrameCache aktuell()
    {
        return aktuell;
    }

    /* Liefert den aktuellen Zwischenspeicher oder, falls keiner angelegt ist, einen neuen */
    public static FormFrameCache aktuellOderNeu()
    {
        // The fresh cache is not stored, so each call outside a pass gets its own empty one.
        return aktuell != null ? aktuell : new FormFrameCache();
    }

    public static void frei()
    {
        // The contents stay as they are; the next anlegen resets them.
        aktuell = null;
    }
}
