/*
 * Turns expression text into a tree of RigAusdruckKnoten closures by recursive descent. One
 * RigAusdruckLexer is shared with RigAusdruckTerm, which handles the arithmetic levels and calls
 * back into ausdruck for parenthesised groups and function arguments. Each level inspects the
 * current token, consumes it with weiter() and returns a closure that is evaluated later against a
 * double array of variables. Any non-zero value counts as true, and negation and comparisons yield
 * 1.0 or 0.0.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent-Parser: ausdruck → oder → und → nicht → vergleich
 * → summe → produkt → vorzeichen → potenz → atom.
 */
final class RigAusdruckParser
{
    final RigAusdruckLexer lex;

    private final RigAusdruckTerm term;

    RigAusdruckParser(String text, List<String> namen)
    {
        this.lex = new RigAusdruckLexer(text, namen);
        // The lexer must be assigned first, because the RigAusdruckTerm constructor reads
        // parser.lex.
        this.term = new RigAusdruckTerm(this);
    }

    /** ausdruck = oder ['if' oder 'else' ausdruck] */
    RigAusdruckKnoten ausdruck()
    {
        RigAusdruckKnoten dann = this.oder();

        if (this.lex.token == 10)
        {
            this.lex.weiter();

            RigAusdruckKnoten bedingung = this.oder();

            if (this.lex.token != 11)
            {
                throw new IllegalArgumentException("'else' fehlt in: " + this.lex.text);
            }

            this.lex.weiter();

            // Recursing into ausdruck makes chained conditionals nest to the right. At evaluation
            // only the chosen branch is computed.
            RigAusdruckKnoten sonst = this.ausdruck();

            return (vars) -> bedingung.wert(vars) != 0.0D ? dann.wert(vars) : sonst.wert(vars);
        }

        return dann;
    }

    private RigAusdruckKnoten oder()
    {
        RigAusdruckKnoten links = this.und();

        if (this.lex.token == 8)
        {
            this.lex.weiter();

            RigAusdruckKnoten rechts = this.oder();

            return (vars) ->
            {
                double l = links.wert(vars);

                // Returns the left value itself rather than 1.0 and skips the right side: a left
                // value of 2 yields 2, while a left of 0 and a right of 5 yields 5.
                return l != 0.0D ? l : rechts.wert(vars);
            };
        }

        return links;
    }

    private RigAusdruckKnoten und()
    {
        RigAusdruckKnoten links = this.nicht();

        if (this.lex.token == 7)
        {
            this.lex.weiter();

            RigAusdruckKnoten rechts = this.und();

            return (vars) ->
            {
                double l = links.wert(vars);

                // A zero left value is returned without evaluating the right side; otherwise the
                // right value is the result, so left 3 and right 4 yield 4.
                return l == 0.0D ? l : rechts.wert(vars);
            };
        }

        return links;
    }

    private RigAusdruckKnoten nicht()
    {
        if (this.lex.token == 9)
        {
            this.lex.weiter();

            // The recursion lets prefixes stack; applying this twice to 5 gives 1.0, not 5.
            RigAusdruckKnoten operand = this.nicht();

            return (vars) -> operand.wert(vars) == 0.0D ? 1.0D : 0.0D;
        }

        return this.vergleich();
    }

    /* 3 '==', 4 '!=', 5 '<=', 6 '>=', 60 '<', 62 '>' */
    private static int vergleicher(int token)
    {
        return token == 3
            || token == 4
            || token == 5
            || token == 6
            || token == 60
            || token == 62 ? token : -1;
    }

    private static boolean pruefe(int op, double links, double rechts)
    {
        switch (op)
        {
            case 3: return links == rechts;
            case 4: return links != rechts;
            case 5: return links <= rechts;
            case 6: return links >= rechts;
            case 60: return links < rechts;
            case 62: return links > rechts;
            default: return false;
        }
    }

    private RigAusdruckKnoten vergleich()
    {
        RigAusdruckKnoten erst = this.term.summe();
        List<Integer> ops = new ArrayList<>();
        List<RigAusdruckKnoten> glieder = new ArrayList<>();

        glieder.add(erst);

        while (vergleicher(this.lex.token) >= 0)
        {
            ops.add(this.lex.token);
            this.lex.weiter();
            glieder.add(this.term.summe());
        }

        if (ops.isEmpty())
        {
            // Without a comparison the sum node is returned unwrapped, so its value is not coerced
            // to 1.0 or 0.0.
            return erst;
        }

        return (vars) ->
        {
            // Chained comparisons test each adjacent pair and stop at the first failure: 1 < 3 < 2
            // checks 1 < 3, then 3 < 2, and returns 0.0.
            double links = glieder.get(0).wert(vars);

            for (int i = 0; i < ops.size(); i++)
            {
                double rechts = glieder.get(i + 1).wert(vars);

                if (!pruefe(ops.get(i), links, rechts))
                {
                    return 0.0D;
                }

                links = rechts;
            }

            return 1.0D;
        };
    }
}
