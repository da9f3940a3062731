/*
 * Lists undo entries, with the selection marking the last applied step. Each entry is labelled
 * with its 1-based position and its UndoBeschriftung text. Entries after the selection can be
 * redone, and they are drawn greyed through a separate path instead of the normal item look.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.utils.undo.IUndo;

/**
 * Liste der Undo-Eintraege, beschriftet mit {@link UndoBeschriftung}. Die Auswahl steht auf dem
 * zuletzt ausgefuehrten Eintrag; die Eintraege dahinter (wiederholbar) sind abgeblendet.
 */
public class UIUndoList<T> extends UIList<IUndo<T>>
{
    public UIUndoList(Consumer<List<IUndo<T>>> callback)
    {
        super(callback);
    }

    @Override
    protected void renderElementPart(UIContext context, IUndo<T> element, int i, int x, int y, boolean hover, boolean selected)
    {
        // An index past the selection is a redoable step. It gets only a faint hover box and grey
        // text, never the selected look.
        if (i > this.getIndex())
        {
            int h = this.scroll.scrollItemSize;

            if (hover)
            {
                context.batcher.box(x, y, this.area.ex(), y + h, 0x22ffffff);
            }

            // The label is cut to the list width minus 8, which leaves 4 pixels of padding on each
            // side.
            String text = context.batcher.getFont().limitToWidth(this.elementToString(context, i, element), this.area.w - 8);

            // Centres the text vertically: for an item 16 high and a font 9 high, it is drawn 3
            // pixels down.
            context.batcher.text(text, x + 4, y + (h - context.batcher.getFont().getHeight()) / 2, 0xff808080);

            return;
        }

        super.renderElementPart(context, element, i, x, y, hover, selected);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String elementToString(UIContext context, int i, IUndo<T> element)
    {
        // The cast assumes the entries are undo steps on a ValueGroup. Index 0 is shown as "1.".
        return (i + 1) + ". " + UndoBeschriftung.beschrifte((IUndo<ValueGroup>) element);
    }
}
