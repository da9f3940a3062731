/*
 * Checks RigAusdruck parsing and evaluation: operator precedence, a function, the conditional form
 * and variables, then a parse error, an unknown name and division by zero.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The driver expression language (Python-like, as in the rig file's scripted drivers).
 */
class RigAusdruckTest
{
    /**
     * Declares the variables frame and a in that order, so the values of the array bind to them by
     * position.
     */
    static double wert(String text, double frame, double a)
    {
        return RigAusdruck.parse(text, List.of("frame", "a")).wert(new double[] {frame, a});
    }

    @Test
    void rechnetMitVorrangFunktionenBedingungUndVariablen()
    {
        assertEquals(7.0, wert("1 + 2 * 3", 0, 0));
        assertEquals(-8.0, wert("-2 ** 3", 0, 0));
        assertEquals(0.5, wert("clamp(frame / 20)", 10, 0), 1e-9);
        // frame 6 > 5 picks the first branch, so the result is a = 3.
        assertEquals(3.0, wert("a if frame > 5 else -a", 6, 3));
    }

    @Test
    void fehlerScheiternBeimParsenOderGebenNaN()
    {
        assertThrows(IllegalArgumentException.class, () -> wert("1 +", 0, 0));
        // 'b' is not among the declared names, so this fails while parsing, not while evaluating.
        assertThrows(IllegalArgumentException.class, () -> wert("b * 2", 0, 0));
        // Division by zero yields NaN instead of throwing.
        assertEquals(Double.NaN, wert("a / 0", 0, 1));
    }
}
