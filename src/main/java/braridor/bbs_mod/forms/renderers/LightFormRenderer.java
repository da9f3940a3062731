/*
 * Draws a light form in the UI as a light icon centred in the given rectangle. The icon is grey
 * while the light is disabled and takes the form's colour while it is enabled.
 */
package braridor.bbs_mod.forms.renderers;

import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.colors.Colors;

public class LightFormRenderer extends FormRenderer<LightForm>
{
    public LightFormRenderer(LightForm form)
    {
        super(form);
    }

    @Override
    protected void renderInUI(UIContext context, int x1, int y1, int x2, int y2)
    {
        // Grey, kept when the light is disabled.
        int color = 0xFF888888;

        if (this.form.enabled.get())
        {
            Color c = this.form.color.get();

            // A missing colour falls back to white.
            color = Colors.opaque(c == null ? 0xFFFFFFFF : c.getRGBColor());
        }

        context.batcher.icon(Icons.LIGHT, color, (x1 + x2) / 2F, (y1 + y2) / 2F, 0.5F, 0.5F);
    }
}
