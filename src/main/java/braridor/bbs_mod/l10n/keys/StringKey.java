/*
 * Holds a fixed text returned unchanged by get and toString, with null stored as an empty string.
 */
package braridor.bbs_mod.l10n.keys;

/**
 * A fixed text.
 */
public class StringKey implements IKey
{
    public final String text;

    public StringKey(String text)
    {
        this.text = text == null ? "" : text;
    }

    @Override
    public String get()
    {
        return this.text;
    }

    @Override
    public String toString()
    {
        return this.text;
    }
}
