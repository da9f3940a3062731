/*
 * Draws a thumbnail of the form returned by a supplier. It fills a backing box in the deep-surface
 * colour, renders the form's UI view inside the element's area, calls Miniaturschlange.abgeben
 * with the menu's full width and height, and then outlines the area in translucent white. Children
 * are rendered last through super.render. A click counts as handled only when it falls inside the
 * area.
 */
package braridor.bbs_mod.ui.model_editor;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.Miniaturschlange;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * Miniatur einer Form: Hintergrundtafel, UI-Darstellung der Form und ein heller Rahmen.
 */
public class UIModellMiniatur extends UIElement
{
    /**
     * The supplier is queried on every render, so the thumbnail shows whatever form it returns at
     * that moment.
     */
    private final Supplier<Form> form;

    public UIModellMiniatur(Supplier<Form> form)
    {
        this.form = form;
    }

    @Override
    public void render(UIContext context)
    {
        int x1 = this.area.x;
        int y1 = this.area.y;
        int x2 = this.area.ex();
        int y2 = this.area.ey();

        context.batcher.box(x1, y1, x2, y2, BBSSettings.deepSurface());

        FormUtilsClient.renderUI(this.form.get(), context, x1, y1, x2, y2);

        /* Gesammelte Miniaturen abgeben */
        Miniaturschlange.abgeben(context, context.menu.width, context.menu.height);

        context.batcher.outline(x1, y1, x2, y2, Colors.setA(-1, 0.2F));

        super.render(context);
    }

    @Override
    public boolean subMouseClicked(UIContext context)
    {
        return this.area.isInside(context);
    }
}
