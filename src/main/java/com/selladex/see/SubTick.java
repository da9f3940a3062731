package com.selladex.see;

/**
 * Erzwungener Teil-Tick-Rest fuer das Einfangen von Bildern zwischen zwei Ticks.
 * Solange ein Wert gesetzt ist, liefert {@link #oder(float)} diesen statt des
 * uebergebenen Live-Werts.
 */
public final class SubTick {

    private SubTick() {
    }

    /** Erzwungener Tick-Rest, {@code NaN} = inaktiv. */
    private static volatile float erzwungen = Float.NaN;

    /**
     * Setzt den erzwungenen Tick-Rest (0..1); gilt bis {@link #loesen()}.
     */
    public static void setzen(float rest) {
        erzwungen = rest;
    }

    /** Hebt den erzwungenen Tick-Rest auf. */
    public static void loesen() {
        erzwungen = Float.NaN;
    }

    public static boolean aktiv() {
        return !Float.isNaN(erzwungen);
    }

    /**
     * Liefert den erzwungenen Tick-Rest, wenn einer gesetzt ist, sonst {@code sonst}.
     */
    public static float oder(float sonst) {
        // The field is read once, so the NaN check and the returned value use the same value even
        // if loesen runs in between.
        float e = erzwungen;
        return Float.isNaN(e) ? sonst : e;
    }
}
