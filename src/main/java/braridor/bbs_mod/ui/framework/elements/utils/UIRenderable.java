package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * An element whose drawing is a callback, run at its place in the tree.
 */
public class UIRenderable extends UIElement
{
    private final Consumer<UIContext> renderer;

    public UIRenderable(Consumer<UIContext> renderer)
    {
        this.renderer = renderer;
    }

    @Override
    public void render(UIContext context)
    {
        if (this.renderer != null)
        {
            this.renderer.accept(context);
        }

        super.render(context);
    }
}
