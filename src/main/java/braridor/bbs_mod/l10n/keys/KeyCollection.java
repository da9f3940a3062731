package braridor.bbs_mod.l10n.keys;

import braridor.bbs_mod.l10n.L10n;

/**
 * A family of translation keys under one prefix, one per id. An id like "bbs:filter" becomes the
 * key prefix + "bbs.filter".
 */
public class KeyCollection
{
    public final String prefix;

    public KeyCollection(String prefix)
    {
        this.prefix = prefix;
    }

    public IKey get(String id)
    {
        return L10n.lang(this.prefix + id.replace(':', '.'));
    }
}
