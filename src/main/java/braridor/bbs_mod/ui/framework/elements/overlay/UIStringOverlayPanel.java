package braridor.bbs_mod.ui.framework.elements.overlay;

import java.util.Collection;
import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;

/**
 * A searchable list overlay over the given strings; picking one hands it to the callback.
 */
public class UIStringOverlayPanel extends UIListOverlayPanel
{
    public UIStringOverlayPanel(IKey title, Collection<String> strings, Consumer<String> callback)
    {
        super(title, callback);

        this.addValues(strings);
    }

    /** Marks the string in the list (nothing when it is not one of them). */
    public void set(String value)
    {
        this.list.list.setCurrent(value);
        this.list.list.scrollCurrentIntoView();
    }
}
