package braridor.bbs_mod.ui.forms;

import java.util.function.Consumer;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * The forms of the library to pick from (the categories not disabled for morphing); a picked
 * form goes to {@link #callback}.
 */
public class UIFormPalette extends UIElement
{
    public final UIFormSearchList list;
    public Consumer<Form> callback;

    public UIFormPalette(Consumer<Form> callback)
    {
        this.callback = callback;
        this.list = new UIFormSearchList((forms) -> this.pick(forms.isEmpty() ? null : forms.get(0)));
        this.list.addLibraryForms();
        this.list.relative(this).w(1F).h(1F);
        this.add(this.list);
    }

    private void pick(Form form)
    {
        if (form != null && this.callback != null)
        {
            this.callback.accept(form);
        }
    }
}
