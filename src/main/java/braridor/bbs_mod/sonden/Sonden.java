package braridor.bbs_mod.sonden;

/**
 * Die Steckplätze für die Sonden. Jedes Feld zeigt immer auf eine Sonde; ohne Satellit ist es die
 * jeweilige NICHTS-Sonde, die nichts verändert.
 */
public final class Sonden
{
    /**
     * volatile so that a probe swapped in on one thread is seen by other threads without locking.
     */
    public static volatile Klicksonde klick = Klicksonde.NICHTS;
    public static volatile Eingabesonde eingabe = Eingabesonde.NICHTS;
    public static volatile Gpusonde gpu = Gpusonde.NICHTS;
    public static volatile Ueberlagerungssonde ueberlagerung = Ueberlagerungssonde.NICHTS;

    private Sonden() {}
}
