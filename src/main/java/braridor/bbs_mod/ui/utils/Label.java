package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.l10n.keys.IKey;

/**
 * A value with the text it is shown as.
 */
public class Label<T>
{
    public final IKey title;
    public final T value;

    public Label(IKey title, T value)
    {
        this.title = title;
        this.value = value;
    }
}
