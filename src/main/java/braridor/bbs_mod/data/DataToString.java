/*
 * Converts trees of BaseType values to JSON text and back. toString walks the tree through write,
 * which picks a branch by type, quotes keys and strings through string(), and adds line breaks and
 * four spaces per depth through newLine when pretty is set. fromString hands the text to a Parser
 * whose cursor index is shared by all its methods; value() recurses on braces and brackets and
 * passes bare words to number(). A parse succeeds only when the cursor reaches the end after
 * trailing whitespace. Some values change type on a round trip: a byte array reads back as a list
 * of IntType, and a FloatType reads back as a DoubleType.
 */
package braridor.bbs_mod.data;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteArrayType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.LongType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.data.types.StringType;

/**
 * Daten als JSON-Text und zurueck.
 *
 * <p>Beim Lesen werden ganze Zahlen zu {@link IntType} (bzw. {@link LongType}), Kommazahlen zu
 * {@link DoubleType} und Wahrheitswerte zu {@link ByteType} 0/1. Beim Schreiben wird ein Byte 0/1
 * als {@code false}/{@code true} und ein Byte-Array als Zahlenliste geschrieben.</p>
 */
public class DataToString
{
    public static String toString(BaseType data)
    {
        // Compact form: no line breaks and no space after colons or commas.
        return toString(data, false);
    }

    public static String toString(BaseType data, boolean pretty)
    {
        StringBuilder builder = new StringBuilder();

        // Starts at depth 0, so the closing bracket of the root gets no indent.
        write(builder, data, pretty, 0);

        return builder.toString();
    }

    /**
     * Liest JSON-Text (auch {@code NaN} und {@code Infinity}); {@code null} bei leerem oder
     * fehlerhaftem Text.
     */
    public static BaseType fromString(String string)
    {
        // Parsing starts at charAt(index), so an empty string throws there and returns null below;
        // null has to be caught before that.
        if (string == null)
        {
            return null;
        }

        try
        {
            Parser parser = new Parser(string);
            BaseType data = parser.value();

            // Skips trailing whitespace so that "1 \n" is accepted. For "1 2" the word "1" ends at
            // index 1, the skip reaches index 2, and 2 != 3 gives null.
            parser.skipSpace();

            return parser.index == string.length() ? data : null;
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    /**
     * A word counts as whole when it is only digits with an optional leading minus. For example
     * "-12" gives IntType -12, "3000000000" gives LongType, and "1e3" gives DoubleType 1000.0.
     * "NaN" and "Infinity" reach Double.parseDouble, which accepts them.
     */
    private static BaseType number(String text)
    {
        boolean whole = true;

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (!(c >= '0' && c <= '9') && !(i == 0 && c == '-'))
            {
                whole = false;

                break;
            }
        }

        if (whole)
        {
            try
            {
                long value = Long.parseLong(text);

                // Values that fit in an int become IntType, so a LongType written as 5 reads back
                // as IntType 5.
                return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? new IntType((int) value) : new LongType(value);
            }
            catch (NumberFormatException e)
            {
                /* Zu gross fuer long: als Kommazahl lesen */
            }
        }

        // Also reached by whole words beyond long range, for example twenty nines becomes about
        // 1.0E20. A word that neither parser accepts, such as "", "-" or "abc", throws
        // NumberFormatException, which fromString turns into null.
        return new DoubleType(Double.parseDouble(text));
    }

    private static void write(StringBuilder builder, BaseType data, boolean pretty, int depth)
    {
        // Entries follow the map's key order, each on its own line at depth + 1, and the closing
        // brace comes back to depth. For example pretty {"a":1} gives "{", then a line "    \"a\":
        // 1", then "}".
        if (data instanceof MapType map)
        {
            // An empty map stays "{}" even when pretty, with no line break inside.
            if (map.isEmpty())
            {
                builder.append("{}");

                return;
            }

            builder.append('{');

            boolean first = true;

            for (String key : map.keys())
            {
                if (!first)
                {
                    builder.append(',');
                }

                first = false;
                newLine(builder, pretty, depth + 1);
                string(builder, key);
                builder.append(pretty ? ": " : ":");
                write(builder, map.get(key), pretty, depth + 1);
            }

            newLine(builder, pretty, depth);
            builder.append('}');
        }
        else if (data instanceof ListType list)
        {
            if (list.isEmpty())
            {
                builder.append("[]");

                return;
            }

            builder.append('[');

            for (int i = 0; i < list.size(); i++)
            {
                if (i > 0)
                {
                    builder.append(',');
                }

                newLine(builder, pretty, depth + 1);
                write(builder, list.get(i), pretty, depth + 1);
            }

            newLine(builder, pretty, depth);
            builder.append(']');
        }
        else if (data instanceof ByteArrayType bytes)
        {
            // Bytes are written as signed numbers on one line, for example {-1, 2} gives "[-1,2]".
            // They read back as a ListType of IntType.
            builder.append('[');

            for (int i = 0; i < bytes.value.length; i++)
            {
                builder.append(i > 0 ? (pretty ? ", " : ",") : "").append(bytes.value[i]);
            }

            builder.append(']');
        }
        else if (data instanceof StringType string)
        {
            string(builder, string.value);
        }
        else if (data instanceof ByteType b && (b.value == 0 || b.value == 1))
        {
            builder.append(b.value == 1 ? "true" : "false");
        }
        else if (data instanceof NumericType number)
        {
            // Uses Number.toString. A whole double keeps its ".0", so 2.0 reads back as a
            // DoubleType, and NaN or Infinity are written bare, which the parser accepts.
            builder.append(number.getNumber().toString());
        }
        else
        {
            // Reached for null elements and for any type not handled above.
            builder.append("null");
        }
    }

    /**
     * Does nothing in compact mode, so the callers need no pretty check of their own.
     */
    private static void newLine(StringBuilder builder, boolean pretty, int depth)
    {
        if (pretty)
        {
            builder.append('\n');

            for (int i = 0; i < depth; i++)
            {
                builder.append("    ");
            }
        }
    }

    private static void string(StringBuilder builder, String string)
    {
        builder.append('"');

        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);

            switch (c)
            {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                default ->
                {
                    if (c < 0x20)
                    {
                        builder.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        builder.append(c);
                    }
                }
            }
        }

        builder.append('"');
    }

    /**
     * Rekursiver Leser fuer JSON-Text.
     */
    private static class Parser
    {
        private final String text;
        /**
         * Cursor to the next unread character. All parser methods advance it, and fromString
         * compares it with the text length at the end.
         */
        private int index;

        private Parser(String text)
        {
            this.text = text;
        }

        private void skipSpace()
        {
            while (this.index < this.text.length() && Character.isWhitespace(this.text.charAt(this.index)))
            {
                this.index += 1;
            }
        }

        /**
         * Skips whitespace first, then consumes the character only if it matches, so a failed take
         * leaves the cursor after the whitespace.
         */
        private boolean take(char c)
        {
            this.skipSpace();

            if (this.index < this.text.length() && this.text.charAt(this.index) == c)
            {
                this.index += 1;

                return true;
            }

            return false;
        }

        private void expect(char c)
        {
            if (!this.take(c))
            {
                throw new IllegalArgumentException("Expected '" + c + "' at " + this.index);
            }
        }

        private BaseType value()
        {
            this.skipSpace();

            // Throws IndexOutOfBoundsException when the text ends where a value is expected.
            char c = this.text.charAt(this.index);

            if (c == '{')
            {
                MapType map = new MapType();

                this.index += 1;

                // take handles the empty object "{}" before any key is read.
                if (!this.take('}'))
                {
                    do
                    {
                        // string() does not skip whitespace itself, so the skip before the key has
                        // to happen here.
                        this.skipSpace();

                        String key = this.string();

                        this.expect(':');
                        // A repeated key replaces the earlier value. The key keeps the position
                        // where it first appeared, because the map is a LinkedHashMap.
                        map.put(key, this.value());
                    }
                    while (this.take(','));

                    // A trailing comma as in {"a":1,} fails earlier: string() meets the closing
                    // brace instead of a quote.
                    this.expect('}');
                }

                return map;
            }

            if (c == '[')
            {
                ListType list = new ListType();

                this.index += 1;

                if (!this.take(']'))
                {
                    do
                    {
                        // In [1,] the element after the comma is the empty word, which number()
                        // rejects, so the whole parse fails.
                        list.add(this.value());
                    }
                    while (this.take(','));

                    this.expect(']');
                }

                return list;
            }

            if (c == '"')
            {
                return new StringType(this.string());
            }

            int start = this.index;

            // A bare word runs until a structural character, a quote, a space, a tab, a CR or an
            // LF.
            while (this.index < this.text.length() && "{}[],:\" \t\r\n".indexOf(this.text.charAt(this.index)) < 0)
            {
                this.index += 1;
            }

            String word = this.text.substring(start, this.index);

            switch (word)
            {
                case "true":
                    return new ByteType((byte) 1);
                case "false":
                    return new ByteType((byte) 0);
                case "null":
                    // JSON null becomes Java null, which map.put and list.add store as an entry.
                    return null;
                default:
                    return number(word);
            }
        }

        /**
         * Expects the cursor on the opening quote and leaves it just after the closing one. An
         * unterminated string runs into charAt past the end and throws.
         */
        private String string()
        {
            if (this.text.charAt(this.index) != '"')
            {
                throw new IllegalArgumentException("Expected string at " + this.index);
            }

            StringBuilder builder = new StringBuilder();

            this.index += 1;

            while (true)
            {
                char c = this.text.charAt(this.index++);

                if (c == '"')
                {
                    return builder.toString();
                }

                if (c != '\\')
                {
                    builder.append(c);

                    continue;
                }

                char e = this.text.charAt(this.index++);

                switch (e)
                {
                    case 'n' -> builder.append('\n');
                    case 'r' -> builder.append('\r');
                    case 't' -> builder.append('\t');
                    case 'b' -> builder.append('\b');
                    case 'f' -> builder.append('\f');
                    case 'u' ->
                    {
                        // Reads exactly four hex digits, for example "0041" gives 'A'. Non-hex
                        // digits throw NumberFormatException.
                        builder.append((char) Integer.parseInt(this.text.substring(this.index, this.index + 4), 16));
                        this.index += 4;
                    }
                    // Any other escaped character is kept as it is, so \" gives a quote, \\ a
                    // backslash and \/ a slash.
                    default -> builder.append(e);
                }
            }
        }
    }
}
