// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Holds only part of Brigadier's reader: there is no readBoolean, readLong, skipWhitespace, expect
 * or copy constructor.
 */
public class StringReader
{
    private final String string;
    private int cursor;

    public StringReader(String string)
    {
        this.string = string;
    }

    public String getString()
    {
        return this.string;
    }

    public int getCursor()
    {
        return this.cursor;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public String getRemaining()
    {
        return this.string.substring(this.cursor);
    }

    public boolean canRead(int length)
    {
        return this.cursor + length <= this.string.length();
    }

    public boolean canRead()
    {
        return this.canRead(1);
    }

    public char peek()
    {
        return this.string.charAt(this.cursor);
    }

    public char read()
    {
        return this.string.charAt(this.cursor++);
    }

    public void skip()
    {
        this.cursor++;
    }

    /**
     * Errors carry a plain-text message, where Brigadier's reader raises its built-in typed
     * exceptions.
     */
    public CommandSyntaxException error(String message)
    {
        return new CommandSyntaxException(new LiteralMessage(message), this.string, this.cursor);
    }

    public static boolean isAllowedNumber(char c)
    {
        return (c >= '0' && c <= '9') || c == '.' || c == '-';
    }

    public static boolean isAllowedInUnquotedString(char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c)
    {
        return c == '"' || c == '\'';
    }

    private String readNumber(String kind) throws CommandSyntaxException
    {
        int start = this.cursor;
        while (this.canRead() && isAllowedNumber(this.peek()))
        {
            this.skip();
        }
        String number = this.string.substring(start, this.cursor);
        if (number.isEmpty())
        {
            throw this.error("Expected " + kind);
        }
        return number;
    }

    public int readInt() throws CommandSyntaxException
    {
        int start = this.cursor;
        String number = this.readNumber("integer");
        try
        {
            return Integer.parseInt(number);
        }
        catch (NumberFormatException e)
        {
            this.cursor = start;
            throw this.error("Invalid integer '" + number + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException
    {
        int start = this.cursor;
        String number = this.readNumber("double");
        try
        {
            return Double.parseDouble(number);
        }
        catch (NumberFormatException e)
        {
            this.cursor = start;
            throw this.error("Invalid double '" + number + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException
    {
        int start = this.cursor;
        String number = this.readNumber("float");
        try
        {
            return Float.parseFloat(number);
        }
        catch (NumberFormatException e)
        {
            this.cursor = start;
            throw this.error("Invalid float '" + number + "'");
        }
    }

    public String readUnquotedString()
    {
        int start = this.cursor;
        while (this.canRead() && isAllowedInUnquotedString(this.peek()))
        {
            this.skip();
        }
        return this.string.substring(start, this.cursor);
    }

    public String readQuotedString() throws CommandSyntaxException
    {
        if (!this.canRead())
        {
            return "";
        }
        char quote = this.peek();
        if (!isQuotedStringStart(quote))
        {
            throw this.error("Expected quote to start a string");
        }
        this.skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (this.canRead())
        {
            char c = this.read();
            if (escaped)
            {
                if (c != quote && c != '\\')
                {
                    this.cursor--;
                    throw this.error("Invalid escape sequence '" + c + "' in quoted string");
                }
                result.append(c);
                escaped = false;
            }
            else if (c == '\\')
            {
                escaped = true;
            }
            else if (c == quote)
            {
                return result.toString();
            }
            else
            {
                result.append(c);
            }
        }
        throw this.error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException
    {
        if (this.canRead() && isQuotedStringStart(this.peek()))
        {
            return this.readQuotedString();
        }
        return this.readUnquotedString();
    }
}
