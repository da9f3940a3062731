package braridor.bbs_mod.ui.utils.resizers.layout;

import java.util.List;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.resizers.Margin;

/**
 * Places the children left to right, margin pixels apart, each as tall as the inner height (or its
 * flex height when set). Children with a flex width keep it; the rest share the remaining width
 * equally, or, when a preferred child is chosen, that child alone takes the rest.
 */
public class RowResizer extends LayoutResizer
{
    /** Index of the child that takes the remaining width, or -1 to share it. */
    public int preferred = -1;

    public static RowResizer apply(UIElement element, int margin)
    {
        return new RowResizer(element, margin);
    }

    protected RowResizer(UIElement element, int margin)
    {
        super(element, margin);
    }

    public RowResizer preferred(int index)
    {
        this.preferred = index;

        return this;
    }

    public RowResizer padding(int padding)
    {
        this.padding = padding;

        return this;
    }

    private boolean takesRest(UIElement child, int index)
    {
        return this.preferred >= 0 ? index == this.preferred : !child.getFlex().w.isSet();
    }

    @Override
    public void apply(Area area)
    {
        List<UIElement> children = this.children();
        int innerW = area.w - this.padding * 2;
        int innerH = area.h - this.padding * 2;
        int rest = innerW - this.margin * Math.max(0, children.size() - 1);
        int sharing = 0;

        for (int i = 0; i < children.size(); i++)
        {
            UIElement child = children.get(i);

            rest -= child.margin.horizontal();

            if (this.takesRest(child, i))
            {
                sharing++;
            }
            else
            {
                rest -= child.getFlex().w.size(innerW);
            }
        }

        int share = sharing == 0 ? 0 : Math.max(0, rest) / sharing;
        int x = area.x + this.padding;

        for (int i = 0; i < children.size(); i++)
        {
            UIElement child = children.get(i);
            Margin m = child.margin;
            int w = this.takesRest(child, i) ? share : child.getFlex().w.size(innerW);
            int h = child.getFlex().h.isSet() ? child.getFlex().h.size(innerH) : innerH - m.vertical();

            x += m.left;
            child.area.set(x, area.y + this.padding + m.top, w, h);
            x += w + m.right + this.margin;
        }
    }
}
