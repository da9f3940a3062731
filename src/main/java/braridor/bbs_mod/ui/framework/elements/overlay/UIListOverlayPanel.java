/*
 * Puts a UIStringList inside a UISearchList that fills the content area, inset 6 pixels on each
 * side. When the list's callback gets a non-empty selection, the panel closes and then passes the
 * first selected string on. addValues appends strings one by one.
 */
package braridor.bbs_mod.ui.framework.elements.overlay;

import java.util.Collection;
import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.input.list.UISearchList;
import braridor.bbs_mod.ui.framework.elements.input.list.UIStringList;

/**
 * An overlay with a searchable list of strings; picking one hands it to the callback and closes
 * the overlay.
 */
public class UIListOverlayPanel extends UIOverlayPanel
{
    public final UISearchList<String> list;

    public UIListOverlayPanel(IKey title, Consumer<String> callback)
    {
        super(title);

        this.list = new UISearchList<>(new UIStringList((values) ->
        {
            if (!values.isEmpty())
            {
                // Closing first unfocuses a focused search field inside the panel and removes the
                // overlay before the callback runs.
                this.close();
                callback.accept(values.get(0));
            }
        }));
        this.list.relative(this.content).x(6).y(6).w(1F, -12).h(1F, -12);
        this.content.add(this.list);
    }

    public void addValues(Collection<String> values)
    {
        for (String value : values)
        {
            this.list.list.add(value);
        }
    }
}
