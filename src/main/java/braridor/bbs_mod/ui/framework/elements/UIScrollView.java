package braridor.bbs_mod.ui.framework.elements;

import java.util.function.Function;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Scroll;

import org.joml.Matrix3x2fStack;

/**
 * A clipped view over children that can be taller than it: the wheel or the scroll bar moves them.
 * The children are laid out unscrolled (usually by column(...).scroll(), which also sets the
 * scroll size); drawing and input shift them by the scroll.
 */
public class UIScrollView extends UIElement
{
    public final Scroll scroll;

    public UIScrollView()
    {
        this.scroll = new Scroll(this.area);
    }

    @Override
    public void resize()
    {
        super.resize();

        this.scroll.clamp();
    }

    /** Children get the event in scrolled coordinates. */
    @Override
    protected IUIElement dispatch(UIContext context, Function<IUIElement, IUIElement> event, boolean all)
    {
        int shift = (int) this.scroll.getScroll();

        context.shift(0, shift);

        try
        {
            return super.dispatch(context, event, all);
        }
        finally
        {
            context.unshift(0, shift);
        }
    }

    /** Only clicks inside reach the children (the rest of them is scrolled out of view). */
    @Override
    public IUIElement mouseClicked(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        if (this.scroll.mouseClicked(context))
        {
            return this;
        }

        return this.area.isInside(context) ? super.mouseClicked(context) : null;
    }

    @Override
    public IUIElement mouseScrolled(UIContext context)
    {
        return this.isEnabled() && this.area.isInside(context) ? super.mouseScrolled(context) : null;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        return this.scroll.mouseScroll(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        this.scroll.mouseReleased(context);

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        this.scroll.drag(context);

        int shift = (int) this.scroll.getScroll();
        Matrix3x2fStack pose = context.batcher.getContext() == null ? null : context.batcher.getContext().pose();

        context.batcher.clip(this.area, context);

        if (pose != null)
        {
            pose.pushMatrix();
            pose.translate(0F, -shift);
        }

        context.shift(0, shift);

        try
        {
            super.render(context);
        }
        finally
        {
            context.unshift(0, shift);

            if (pose != null)
            {
                pose.popMatrix();
            }

            context.batcher.unclip(context);
        }

        this.scroll.renderScrollbar(context.batcher);
    }
}
