package braridor.bbs_mod.ui.utils.befehle;

/**
 * Ein Eintrag der Befehlspalette: Anzeigezeile und passender Lauf.
 * {@code null}-Lauf ist der Warnzeilen-Fall (Reflexions-Defekt).
 */
public class PalettenBefehl
{
    /**
     * zeile is both the displayed text and what the search matches against.
     */
    public final String zeile;
    public final Runnable lauf;

    public PalettenBefehl(String zeile, Runnable lauf)
    {
        this.zeile = zeile;
        this.lauf = lauf;
    }
}
