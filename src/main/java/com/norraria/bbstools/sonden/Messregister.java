/*
 * Defines a measurement register whose methods default to no-ops; the active register sits in
 * HALTER.aktiv, which starts as NICHTS and can be replaced by one that records entries.
 */
package com.norraria.bbstools.sonden;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.List;
import java.util.function.Consumer;

/**
 * Register fuer Messwerte; die Standardfassung tut nichts.
 */
public interface Messregister
{
    public static final Messregister NICHTS = new Messregister() {};

    public static final Halter HALTER = new Halter();

    /** Textzeile mit Anbieter. */
    public default void text(String name, Consumer<StringBuilder> schreiber) {}

    /** Strukturierte Zeichnung. */
    public default void feature(IFeatureDebugger feature) {}

    /** Alle eingetragenen Zeichnungen. */
    public default Iterable<IFeatureDebugger> alle()
    {
        // The default is an empty immutable list, so callers can iterate without a null check.
        return List.of();
    }

    public static final class Halter
    {
        public volatile Messregister aktiv = NICHTS;

        private Halter() {}
    }
}
