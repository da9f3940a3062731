package braridor.bbs_mod.sonden;

/**
 * Erlaubt einem Satelliten, Mausposition und Zusatztasten zu verändern. Jede Methode bekommt den
 * echten Wert; ohne Sonde bleibt er unverändert.
 */
public interface Eingabesonde
{
    /**
     * Default slot value. Every method returns the real value unchanged, and zustand() reports
     * "aus".
     */
    public static final Eingabesonde NICHTS = new Eingabesonde() {};

    default int mausX(int echt) { return echt; }

    default int mausY(int echt) { return echt; }

    default boolean strg(boolean echt) { return echt; }

    default boolean umschalt(boolean echt) { return echt; }

    default boolean alt(boolean echt) { return echt; }

    default String zustand() { return "aus"; }
}
