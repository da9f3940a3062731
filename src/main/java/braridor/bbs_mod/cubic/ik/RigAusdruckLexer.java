/*
 * Splits expression text into tokens on demand. The constructor reads the first token, and each
 * weiter call advances by one. The kind goes into token, and the payload goes into zahl for
 * numbers or name for names and keywords. Numbers, names and keywords are read first, then five
 * two-character operators. Any other character becomes its own char code, which for printable
 * operators lies above the named constants.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

/**
 * Lexer fuer {@link RigAusdruck}: Zahlen, Namen, Schluesselwoerter und
 * Operatoren. Einzelne Zeichen werden als ihr Zeichencode geliefert.
 */
final class RigAusdruckLexer
{
    static final int ENDE = 0, ZAHL = 1, NAME = 2;
    static final int EQ = 3, NE = 4, LE = 5, GE = 6, AND = 7, OR = 8, NOT = 9, IF = 10, ELSE = 11;
    static final int POW = 12;

    final String text;
    final List<String> namen;
    int token;
    double zahl;
    String name;
    private int pos;

    RigAusdruckLexer(String text, List<String> namen)
    {
        this.text = text;
        this.namen = namen;
        weiter();
    }

    /**
     * Reads the next token, skipping leading whitespace.
     */
    void weiter()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }

        if (pos >= text.length())
        {
            // Once the end is reached, further calls keep yielding ENDE.
            token = ENDE;
            return;
        }

        char c = text.charAt(pos);

        // A leading dot starts a number only when a digit follows, as in ".5". A lone dot falls
        // through to a single-character token.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
        {
            zahlLesen();
            return;
        }

        if (Character.isLetter(c) || c == '_')
        {
            int start = pos;

            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
            {
                pos++;
            }

            name = text.substring(start, pos);
            // The keywords get their own codes, so they can never be used as variable names.
            token = switch (name)
            {
                case "and" -> AND;
                case "or" -> OR;
                case "not" -> NOT;
                case "if" -> IF;
                case "else" -> ELSE;
                default -> NAME;
            };
            return;
        }

        // Needs two remaining characters. With one left, the empty string matches no case.
        String zwei = pos + 1 < text.length() ? text.substring(pos, pos + 2) : "";

        switch (zwei)
        {
            case "==" -> {
                token = EQ;
                pos += 2;
                return;
            }
            case "!=" -> {
                token = NE;
                pos += 2;
                return;
            }

            case "<=" -> {
                token = LE;
                pos += 2;
                return;
            }

            case ">=" -> {
                token = GE;
                pos += 2;
                return;
            }

            case "**" -> {
                token = POW;
                pos += 2;
                return;
            }
        }

        // For example, '+' yields 43 and '(' yields 40.
        token = c;
        pos++;
    }

    private void zahlLesen()
    {
        int start = pos;

        // Digits and dots are taken together. Text like "1.2.3" passes here, and parseDouble then
        // throws NumberFormatException.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
        {
            pos++;
        }

        // The exponent is consumed only when a digit follows the optional sign, so "1e-3" reads as
        // 0.001. In "2e" the 'e' is left and is lexed next as a name.
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
        {
            int p = pos + 1;

            if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-'))
            {
                p++;
            }

            if (p < text.length() && Character.isDigit(text.charAt(p)))
            {
                pos = p;

                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                {
                    pos++;
                }
            }
        }

        zahl = Double.parseDouble(text.substring(start, pos));
        token = ZAHL;
    }
}
