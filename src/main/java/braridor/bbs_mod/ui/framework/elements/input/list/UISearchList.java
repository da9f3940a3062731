package braridor.bbs_mod.ui.framework.elements.input.list;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;

/**
 * A list with a search field above it; typing filters the list.
 */
public class UISearchList<T> extends UIElement
{
    /** The search field (may be swapped for another one). */
    public UITextbox search;
    public final UIList<T> list;

    public UISearchList(UIList<T> list)
    {
        this.list = list;
        this.search = new UITextbox(100, (text) -> this.filter(text, false));

        this.search.relative(this).w(1F).h(20);
        this.list.relative(this).y(20).w(1F).h(1F, -20);

        this.add(this.search, this.list);
    }

    /** Filters the list; with fill, the search field shows the text too. */
    public void filter(String text, boolean fill)
    {
        if (fill)
        {
            this.search.setText(text);
        }

        this.list.filter(text);
    }

    /** The grey hint shown in the empty search field. */
    public UISearchList<T> label(IKey label)
    {
        this.search.placeholder(label);

        return this;
    }
}
