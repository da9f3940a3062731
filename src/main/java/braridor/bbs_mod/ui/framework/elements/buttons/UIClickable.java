package braridor.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.UIUtils;

/**
 * Base of the clickable elements: a left click inside runs the click (and the callback with the
 * element). The look is drawn by renderSkin.
 */
public abstract class UIClickable<T> extends UIElement
{
    public Consumer<T> callback;
    /** The mouse is over the element (updated every frame). */
    public boolean hover;

    protected UIClickable(Consumer<T> callback)
    {
        this.callback = callback;
    }

    /** The element handed to the callback. */
    protected abstract T get();

    /** Clicks the element as if the user did. */
    public void clickItself()
    {
        UIUtils.playClick();
        this.click(0);
    }

    protected void click(int mouseButton)
    {
        if (this.callback != null)
        {
            this.callback.accept(this.get());
        }
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (context.mouseButton == 0 && this.area.isInside(context))
        {
            UIUtils.playClick();
            this.click(context.mouseButton);

            return true;
        }

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        this.hover = this.area.isInside(context);
        this.renderSkin(context);

        super.render(context);
    }

    protected abstract void renderSkin(UIContext context);
}
