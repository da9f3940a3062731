/*
 * Defines a reporting probe whose methods all default to no-ops; code reports through
 * HALTER.aktiv, which starts as NICHTS.
 */
package com.norraria.bbstools.sonden;

/**
 * Meldungs-Sonde; die Standardfassung tut nichts.
 */
public interface Meldesonde
{
    public static final Meldesonde NICHTS = new Meldesonde() {};

    public static final Halter HALTER = new Halter();

    public default void verschluckt(String stelle, Throwable t) {}

    public default void aktion(String art, String text) {}

    public default void schattierung(int shader, String quelle) {}

    public default void schnellpfad(int einreichungen, int modelle, long index) {}

    public static final class Halter
    {
        /**
         * Volatile so a probe swapped in on one thread is seen by reporting calls on other
         * threads.
         */
        public volatile Meldesonde aktiv = NICHTS;

        private Halter() {}
    }
}
