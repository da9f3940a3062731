/*
 * Wraps a UIList of labels in a UISearchList that fills the menu minus a 2-pixel border. setMouse
 * sizes the menu from the label count before placing it. It then focuses the search field so
 * typing filters right away.
 */
package braridor.bbs_mod.ui.framework.elements.context;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.input.list.UISearchList;
import braridor.bbs_mod.ui.utils.Label;

/**
 * A context menu with a search field over a list of labels; picking one closes the menu and hands
 * it to the callback. The search field takes the focus when the menu opens.
 */
public class UISearchListContextMenu extends UIContextMenu
{
    public final UISearchList<?> list;

    public <T> UISearchListContextMenu(IKey title, List<Label<T>> labels, Consumer<Label<T>> callback)
    {
        UIList<Label<T>> rows = new UIList<>((picked) ->
        {
            // An empty pick is ignored and the menu stays open.
            if (!picked.isEmpty())
            {
                // When the menu is not under a root element, getContext is null and only the
                // callback runs.
                UIContext context = this.getContext();

                if (context != null)
                {
                    // The menu closes before the callback gets the first picked label.
                    context.closeContextMenu();
                }

                callback.accept(picked.get(0));
            }
        })
        {
            @Override
            protected String elementToString(UIContext context, int i, Label<T> label)
            {
                // Each row's string is its label title.
                return label.title.get();
            }
        };
        UISearchList<Label<T>> search = new UISearchList<>(rows);

        rows.setList(labels);
        search.label(title);
        search.relative(this).xy(2, 2).w(1F, -4).h(1F, -4);
        this.list = search;
        this.add(search);
    }

    @Override
    public boolean isEmpty()
    {
        return this.list.list.getList().isEmpty();
    }

    @Override
    public void setMouse(UIContext context)
    {
        // The height is 24 plus one row per label, capped at 200; for example, 10 labels at a
        // 20-pixel row size would give 224, so the menu stops at 200.
        this.wh(160, Math.min(200, 24 + this.list.list.getList().size() * this.list.list.scroll.scrollItemSize));

        super.setMouse(context);
        // Focus is taken after the menu is placed.
        context.focus(this.list.search);
    }
}
