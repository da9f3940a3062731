package braridor.bbs_mod.ui.forms.editors.panels;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.forms.editors.forms.UIForm;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.UI;

/**
 * One page of a form's editor: its controls stack in {@link #options} and are filled from the form
 * in {@link #startEdit}.
 */
public class UIFormPanel<T extends Form> extends UIElement
{
    protected final UIForm editor;
    protected T form;
    public final UIElement options = UI.scrollView(5, 10);

    public UIFormPanel(UIForm editor)
    {
        this.editor = editor;
        this.options.relative(this).w(1F).h(1F);
        this.add(this.options);
    }

    public void startEdit(T form)
    {
        this.form = form;
    }
}
