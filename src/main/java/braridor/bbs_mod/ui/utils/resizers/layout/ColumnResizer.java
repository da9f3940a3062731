package braridor.bbs_mod.ui.utils.resizers.layout;

import java.util.List;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.resizers.Margin;

/**
 * Stacks the children top to bottom, margin pixels apart. Each child is as tall as its flex
 * height (see {@link LayoutResizer#heightOf}); with stretch it spans the inner width, otherwise it
 * keeps its flex width. vertical lets the content decide the height: the container becomes as
 * tall as its content, or, with scroll, the content height becomes the scroll size of the
 * {@link UIScrollView} container.
 */
public class ColumnResizer extends LayoutResizer
{
    public boolean vertical;
    public boolean stretch;
    public boolean scroll;

    public static ColumnResizer apply(UIElement element, int margin)
    {
        return new ColumnResizer(element, margin);
    }

    protected ColumnResizer(UIElement element, int margin)
    {
        super(element, margin);
    }

    public ColumnResizer vertical()
    {
        this.vertical = true;

        return this;
    }

    public ColumnResizer stretch()
    {
        this.stretch = true;

        return this;
    }

    public ColumnResizer scroll()
    {
        this.scroll = true;

        return this;
    }

    public ColumnResizer padding(int padding)
    {
        this.padding = padding;

        return this;
    }

    private int childWidth(UIElement child, int inner)
    {
        Margin m = child.margin;

        return this.stretch ? inner - m.horizontal() : child.getFlex().w.size(inner);
    }

    /** vertical without scroll: the container is as tall as its content. */
    public boolean fitsHeight()
    {
        return this.vertical && !this.scroll;
    }

    /** Height of the stacked content (padding included) when the container is width wide. */
    public int contentHeight(int width)
    {
        List<UIElement> children = this.children();
        int inner = width - this.padding * 2;
        int h = this.padding * 2;

        for (int i = 0; i < children.size(); i++)
        {
            UIElement child = children.get(i);

            h += child.margin.vertical() + heightOf(child, this.childWidth(child, inner));

            if (i > 0)
            {
                h += this.margin;
            }
        }

        return h;
    }

    @Override
    public void apply(Area area)
    {
        if (this.fitsHeight())
        {
            area.h = this.element.getFlex().h.clamp(this.contentHeight(area.w));
        }

        List<UIElement> children = this.children();
        int inner = area.w - this.padding * 2;
        int y = area.y + this.padding;

        for (UIElement child : children)
        {
            Margin m = child.margin;
            int w = this.childWidth(child, inner);
            int h = heightOf(child, w);

            y += m.top;
            child.area.set(area.x + this.padding + m.left, y, w, h);
            y += h + m.bottom + this.margin;
        }

        if (this.scroll && this.element instanceof UIScrollView view)
        {
            view.scroll.scrollSize = this.contentHeight(area.w);
            view.scroll.clamp();
        }
    }
}
