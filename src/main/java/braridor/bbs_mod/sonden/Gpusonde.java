package braridor.bbs_mod.sonden;

/**
 * Was ein Satellit über die Grafik wissen will: Gruppen, Bereiche und jede einzelne Zeichnung.
 */
public interface Gpusonde
{
    /**
     * Default slot value. marken() returns false and every callback does nothing, so an empty slot
     * only costs the call.
     */
    public static final Gpusonde NICHTS = new Gpusonde() {};

    /** Ob Marken gesetzt werden sollen; ohne Sonde nicht. */
    default boolean marken() { return false; }

    default void gruppeAuf(String marke) {}

    default void gruppeZu() {}

    default void bereichAuf(String marke) {}

    default void bereichZu() {}

    /** Wird vor einer Zeichnung gerufen, mit der Stelle und den Zeichenparametern. */
    default void vorZeichnen(String stelle, int programm, int vao, int modus, int anzahl, int instanzen) {}
}
