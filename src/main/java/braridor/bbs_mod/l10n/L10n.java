package braridor.bbs_mod.l10n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.l10n.keys.LangKey;

/**
 * The editor's translation table: one {@link LangKey} per key, shared by everyone who asked for it,
 * so filling in a translation later shows up everywhere.
 */
public class L10n
{
    private static final L10n STANDARD = new L10n();

    private final Map<String, LangKey> strings = new ConcurrentHashMap<>();

    /** The table the editor reads its texts from (the one handed to the registration event). */
    public static L10n standard()
    {
        return STANDARD;
    }

    /** The key in the editor's table; it shows the key itself until a translation is filled in. */
    public static LangKey lang(String key)
    {
        return STANDARD.getKey(key);
    }

    /** The key in this table, made when it is asked for first. */
    public LangKey getKey(String key)
    {
        return this.strings.computeIfAbsent(key, (k) -> new LangKey(this, k, null));
    }

    /** The live table, key to LangKey. */
    public Map<String, LangKey> getStrings()
    {
        return this.strings;
    }
}
