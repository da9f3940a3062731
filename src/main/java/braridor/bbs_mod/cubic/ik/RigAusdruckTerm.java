/*
 * Parses the arithmetic levels below comparisons for RigAusdruckParser: sums, products, unary
 * signs, powers and atoms. It reads the parser's shared lexer and recurses into parser.ausdruck
 * for parenthesised groups and function arguments. Names are resolved at parse time to an index in
 * the lexer's name list or to a built-in constant, and calls are delegated to RigAusdruckFunktion.
 * Division and modulo by zero are detected when a closure is evaluated, not while parsing.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;

/** Terme → Faktoren → Atome → Funktionsaufrufe. */
final class RigAusdruckTerm
{
    private final RigAusdruckParser parser;
    private final RigAusdruckLexer lex;

    RigAusdruckTerm(RigAusdruckParser parser)
    {
        this.parser = parser;
        this.lex = parser.lex;
    }

    RigAusdruckKnoten summe()
    {
        RigAusdruckKnoten links = this.produkt();

        while (this.lex.token == '+' || this.lex.token == '-')
        {
            boolean plus = this.lex.token == '+';

            this.lex.weiter();

            RigAusdruckKnoten rechts = this.produkt();

            // Fresh copies are needed because lambdas capture only effectively final locals while
            // links is reassigned. The loop builds left-associative trees, so 8 - 3 - 2 is (8 - 3)
            // - 2 = 3.
            RigAusdruckKnoten l = links;
            RigAusdruckKnoten r = rechts;

            links = plus ? (vars) -> l.wert(vars) + r.wert(vars) : (vars) -> l.wert(vars) - r.wert(vars);
        }

        return links;
    }

    private RigAusdruckKnoten produkt()
    {
        RigAusdruckKnoten links = this.vorzeichen();

        while (this.lex.token == '*'
            || this.lex.token == '/'
            || this.lex.token == '%')
        {
            int op = this.lex.token;

            this.lex.weiter();

            RigAusdruckKnoten rechts = this.vorzeichen();
            RigAusdruckKnoten l = links;
            RigAusdruckKnoten r = rechts;

            RigAusdruckKnoten knoten;

            switch (op)
            {
                case '*':
                    knoten = (vars) -> l.wert(vars) * r.wert(vars);
                    break;
                case '/':
                    knoten = (vars) ->
                    {
                        double nenner = r.wert(vars);

                        if (nenner == 0.0D)
                        {
                            throw new ArithmeticException("Division durch Null");
                        }

                        return l.wert(vars) / nenner;
                    };
                    break;
                case '%':
                default:
                    /* floored modulo */
                    knoten = (vars) ->
                    {
                        double nenner = r.wert(vars);

                        if (nenner == 0.0D)
                        {
                            throw new ArithmeticException("Modulo Null");
                        }

                        // Java's % keeps the dividend's sign, and adding the divisor when the
                        // signs differ gives the result the divisor's sign: -7 % 3 is -1,
                        // corrected to 2, and 7 % -3 is 1, corrected to -2.
                        double rest = l.wert(vars) % nenner;

                        return rest != 0.0D && rest < 0.0D != nenner < 0.0D ? rest + nenner : rest;
                    };
                    break;
            }

            links = knoten;
        }

        return links;
    }

    private RigAusdruckKnoten vorzeichen()
    {
        if (this.lex.token == '+')
        {
            this.lex.weiter();

            return this.vorzeichen();
        }

        if (this.lex.token == '-')
        {
            this.lex.weiter();

            RigAusdruckKnoten operand = this.vorzeichen();

            return (vars) -> -operand.wert(vars);
        }

        // Signs bind looser than powers, so minus 2 raised to 2 parses as the negation of 2 raised
        // to 2, which is -4.
        return this.potenz();
    }

    private RigAusdruckKnoten potenz()
    {
        RigAusdruckKnoten basis = this.atom();

        /* 12: Potenzoperator */
        if (this.lex.token == 12)
        {
            this.lex.weiter();

            // Parsing the exponent through vorzeichen allows a signed exponent and makes powers
            // right-associative: 2 raised to 3 raised to 2 is 2 raised to 9, which is 512.
            RigAusdruckKnoten exponent = this.vorzeichen();

            return (vars) -> Math.pow(basis.wert(vars), exponent.wert(vars));
        }

        return basis;
    }

    private RigAusdruckKnoten atom()
    {
        if (this.lex.token == '(')
        {
            this.lex.weiter();

            // A parenthesised group accepts a full expression, including conditionals.
            RigAusdruckKnoten inhalt = this.parser.ausdruck();

            if (this.lex.token != ')')
            {
                throw new IllegalArgumentException("')' fehlt in: " + this.lex.text);
            }

            this.lex.weiter();

            return inhalt;
        }

        /* 1: Zahl */
        if (this.lex.token == 1)
        {
            double wert = this.lex.zahl;

            this.lex.weiter();

            return (vars) -> wert;
        }

        /* 2: Name */
        if (this.lex.token != 2)
        {
            throw new IllegalArgumentException("Unerwartetes Zeichen in: " + this.lex.text);
        }

        /* Name-Löser: Parameter > pi > True/False; Funktionen bei '(' */
        String name = this.lex.name;

        this.lex.weiter();

        if (this.lex.token == '(')
        {
            return this.funktion(name);
        }

        // lastIndexOf lets a later duplicate name win. Parameters are checked before pi, True and
        // False, so a parameter can shadow them.
        int index = this.lex.namen.lastIndexOf(name);

        if (index >= 0)
        {
            // An index past the end of the supplied array evaluates to 0.0 instead of failing.
            return (vars) -> index < vars.length ? vars[index] : 0.0D;
        }

        switch (name)
        {
            case "pi":
                return (vars) -> Math.PI;

            case "True": return (vars) -> 1.0D;
            case "False": return (vars) -> 0.0D;

            default:
                throw new IllegalArgumentException("Unbekannter Name '" + name + "' in: " + this.lex.text);
        }
    }

    private RigAusdruckKnoten funktion(String name)
    {
        List<RigAusdruckKnoten> args = new ArrayList<>();

        /* '(' überspringen */
        this.lex.weiter();

        // An immediate ')' gives an empty argument list; otherwise the arguments are full
        // expressions separated by commas.
        if (this.lex.token != ')')
        {
            args.add(this.parser.ausdruck());

            while (this.lex.token == ',')
            {
                this.lex.weiter();

                args.add(this.parser.ausdruck());
            }
        }

        if (this.lex.token != ')')
        {
            throw new IllegalArgumentException("')' fehlt nach " + name + " in: " + this.lex.text);
        }

        this.lex.weiter();

        RigAusdruckKnoten knoten = RigAusdruckFunktion.funktion(name, args);

        // A null result means no function matches this name and argument count, which the message
        // reports as name/count.
        if (knoten == null)
        {
            throw new IllegalArgumentException("Unbekannte Funktion " + name + "/" + args.size() + " in: " + this.lex.text);
        }

        return knoten;
    }
}
