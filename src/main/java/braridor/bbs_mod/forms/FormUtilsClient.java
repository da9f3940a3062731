package braridor.bbs_mod.forms;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.forms.forms.MobForm;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.LabelFormRenderer;
import braridor.bbs_mod.forms.renderers.LightFormRenderer;
import braridor.bbs_mod.forms.renderers.MobFormRenderer;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.ui.framework.UIContext;

/**
 * The client side of forms: the renderer of each form, made by the renderer registered for its
 * class.
 */
public class FormUtilsClient
{
    private static final Map<Class<? extends Form>, Function<Form, FormRenderer<?>>> RENDERERS = new HashMap<>();
    private static Form currentForm;

    static
    {
        register(ModelForm.class, ModelFormRenderer::new);
        register(LightForm.class, LightFormRenderer::new);
        register(LabelForm.class, LabelFormRenderer::new);
        register(MobForm.class, MobFormRenderer::new);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Form> void register(Class<T> type, Function<T, FormRenderer<T>> factory)
    {
        RENDERERS.put(type, (form) -> factory.apply((T) form));
    }

    /** The form's renderer (one per form), or null for a form without a registered renderer. */
    public static FormRenderer<?> getRenderer(Form form)
    {
        if (form == null)
        {
            return null;
        }

        Function<Form, FormRenderer<?>> factory = RENDERERS.get(form.getClass());

        if (factory != null && form.renderer == null)
        {
            form.renderer = factory.apply(form);
        }

        return (FormRenderer<?>) form.renderer;
    }

    public static void render(Form form, FormRenderingContext context)
    {
        FormRenderer<?> renderer = getRenderer(form);

        if (renderer != null)
        {
            Form previous = currentForm;

            currentForm = form;

            try
            {
                renderer.render(context);
            }
            finally
            {
                currentForm = previous;
            }
        }
    }

    /** The form being rendered right now (the innermost one), or null outside a form's render. */
    public static Form getCurrentForm()
    {
        return currentForm;
    }

    /** Draws the form as a thumbnail into the rectangle x1, y1, x2, y2 of the UI. */
    public static void renderUI(Form form, UIContext context, int x1, int y1, int x2, int y2)
    {
        FormRenderer<?> renderer = getRenderer(form);

        if (renderer != null)
        {
            renderer.renderUI(context, x1, y1, x2, y2);
        }
    }
}
