package braridor.bbs_mod.l10n.keys;

import braridor.bbs_mod.l10n.L10n;

/**
 * A translation key of an {@link L10n} table. Until a translation is filled in, the key itself is
 * shown.
 */
public class LangKey implements IKey
{
    public final L10n l10n;
    public final String key;
    /** The translated text, or null when there is none. Written in place when strings load. */
    public String content;

    public LangKey(L10n l10n, String key, String content)
    {
        this.l10n = l10n;
        this.key = key;
        this.content = content;
    }

    @Override
    public String get()
    {
        return this.content == null ? this.key : this.content;
    }

    @Override
    public String toString()
    {
        return this.get();
    }
}
