package braridor.bbs_mod.ui.forms.editors;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.film.utils.undo.FilmUndoHandler;
import braridor.bbs_mod.ui.film.utils.undo.ValueChangeUndo;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.undo.IUndo;

/**
 * Undo of the form editor: the changes of the edited form, each step keeping the state of the
 * editor's elements after it.
 */
public class UIFormUndoHandler extends FilmUndoHandler
{
    private final UIElement editor;

    public UIFormUndoHandler(UIElement editor, Runnable nachSprung)
    {
        super(nachSprung);

        this.editor = editor;
    }

    /** Its own, so the step's collects can be bracketed as one batch. */
    @Override
    public void submitUndo()
    {
        super.submitUndo();
    }

    @Override
    protected void vorEintrag(IUndo<ValueGroup> undo)
    {
        if (undo instanceof ValueChangeUndo change)
        {
            change.cacheAfter(this.editor);
        }
    }
}
