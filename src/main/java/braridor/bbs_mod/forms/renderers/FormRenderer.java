package braridor.bbs_mod.forms.renderers;

import braridor.bbs_mod.forms.forms.Form;

/**
 * Draws one form; each form gets its own renderer (see {@link braridor.bbs_mod.forms.FormUtilsClient}).
 */
public abstract class FormRenderer<T extends Form>
{
    protected final T form;

    public FormRenderer(T form)
    {
        this.form = form;
    }

    public T getForm()
    {
        return this.form;
    }

    public abstract void render(FormRenderingContext context);
}
