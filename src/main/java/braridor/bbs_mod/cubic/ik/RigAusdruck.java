package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ein geparster Ausdruck, bereit zur Auswertung gegen Variablenwerte.
 * <p>
 * Ungueltige Ausdruecke scheitern beim {@link #parse}. Nicht endliche
 * Ergebnisse und Rechenfehler liefern {@link Double#NaN}.
 */
public final class RigAusdruck
{
    private final RigAusdruckKnoten wurzel;
    private final List<String> namen;

    private RigAusdruck(RigAusdruckKnoten wurzel, List<String> namen)
    {
        this.wurzel = wurzel;
        this.namen = namen;
    }

    public static RigAusdruck parse(String text, List<String> namen)
    {
        RigAusdruckParser p = new RigAusdruckParser(text, namen);
        RigAusdruckKnoten k = p.ausdruck();

        // Trailing input such as "a b" is rejected rather than ignored.
        if (p.lex.token != RigAusdruckLexer.ENDE)
        {
            throw new IllegalArgumentException("Rest nach Ausdruck: " + text);
        }

        return new RigAusdruck(k, namen);
    }

    /** Wert gegen die Variablenwerte (Reihenfolge = {@link #namen()}); {@link Double#NaN} bei ungueltigem Ergebnis. */
    public double wert(double[] vars)
    {
        try
        {
            double v = wurzel.wert(vars);

            // Infinities count as invalid too: exp(1000) yields NaN, just like sqrt(-1).
            return Double.isFinite(v) ? v : Double.NaN;
        }
        catch (ArithmeticException e)
        {
            return Double.NaN;
        }
    }

    public List<String> namen()
    {
        return namen;
    }

    /**
     * Prueft, ob {@code text} sich mit den Schluesseln von {@code namen} als
     * Variablennamen parsen laesst.
     */
    public static boolean einfach(String text, Map<String, ?> namen)
    {
        try
        {
            // Only the keys are used; their order does not affect whether parsing succeeds.
            parse(text, new ArrayList<>(namen.keySet()));

            return true;
        }
        catch (RuntimeException e)
        {
            // Any runtime failure while parsing, including a malformed number, means the text is
            // not simple.
            return false;
        }
    }
}
