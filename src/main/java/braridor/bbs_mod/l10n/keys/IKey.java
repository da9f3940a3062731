package braridor.bbs_mod.l10n.keys;

/**
 * A piece of UI text: a fixed string or a translation key looked up when it is read.
 */
public interface IKey
{
    IKey EMPTY = constant("");

    /** A fixed text that is never translated. */
    static IKey constant(String text)
    {
        return new StringKey(text);
    }

    /** A fixed text that is never translated (same as {@link #constant}). */
    static IKey raw(String text)
    {
        return new StringKey(text);
    }

    String get();

    /**
     * The text with "{0}", "{1}"... replaced by the arguments, read each time it is shown. For
     * example "Added {0}, removed {1}" with 3 and 1 gives "Added 3, removed 1".
     */
    default IKey format(Object... args)
    {
        return new FormatKey(this, args);
    }
}
