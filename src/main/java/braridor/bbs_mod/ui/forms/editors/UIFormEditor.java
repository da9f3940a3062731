package braridor.bbs_mod.ui.forms.editors;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.utils.undo.FilmUndoHandler;
import braridor.bbs_mod.ui.forms.editors.forms.UIForm;
import braridor.bbs_mod.ui.forms.editors.forms.UILightForm;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * A window with the editor of a form, made by the editor registered for the form's class.
 */
public class UIFormEditor extends UIOverlayPanel
{
    private static final Map<Class<? extends Form>, Supplier<UIForm<?>>> EDITORS = new HashMap<>();

    public final UIForm editor;
    public final UIFormUndoHandler undoHandler;

    static
    {
        register(LightForm.class, UILightForm::new);
    }

    public static void register(Class<? extends Form> type, Supplier<UIForm<?>> factory)
    {
        EDITORS.put(type, factory);
    }

    /** Opens the form's editor over the screen; null when its kind of form has no editor. */
    @SuppressWarnings("unchecked")
    public static UIFormEditor open(UIContext context, Form form)
    {
        Supplier<UIForm<?>> factory = form == null ? null : EDITORS.get(form.getClass());

        if (factory == null)
        {
            return null;
        }

        UIFormEditor panel = new UIFormEditor(factory.get());

        panel.editor.startEdit(form);
        panel.undoHandler.setFilm(form);
        UIOverlay.addOverlay(context, panel, 300, 0.6F);

        return panel;
    }

    public UIFormEditor(UIForm editor)
    {
        super(IKey.raw("Edit form"));

        this.editor = editor;
        this.editor.relative(this.content).w(1F).h(1F);
        this.content.add(this.editor);
        this.undoHandler = new UIFormUndoHandler(this, this::neuFuellen);
        this.keys().register(FilmUndoHandler.UNDO, this.undoHandler::undo);
        this.keys().register(FilmUndoHandler.REDO, this.undoHandler::redo);
    }

    /** The form is no longer observed once its editor is closed. */
    @Override
    public void close()
    {
        this.undoHandler.setFilm(null);
        super.close();
    }

    /** After an undo or redo the pages are filled again from the form. */
    @SuppressWarnings("unchecked")
    private void neuFuellen()
    {
        this.editor.startEdit((Form) this.undoHandler.getFilm());
    }
}
