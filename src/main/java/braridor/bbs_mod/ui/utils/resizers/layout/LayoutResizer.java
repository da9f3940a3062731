package braridor.bbs_mod.ui.utils.resizers.layout;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.resizers.Flex;
import braridor.bbs_mod.ui.utils.resizers.ElementResizer;

/**
 * Base of the row, column and grid layouts. Installed as the post resizer of a container, it
 * places the container's visible children; each child gets a {@link Placed} resizer so its own
 * flex no longer moves it (the flex still gives its size).
 */
public abstract class LayoutResizer extends ElementResizer
{
    /** Gap between two children. */
    public int margin;
    /** Space between the container's edge and the children. */
    public int padding;

    protected LayoutResizer(UIElement element, int margin)
    {
        super(element);

        this.margin = margin;

        element.getFlex().post = this;

        for (IUIElement child : element.getChildren())
        {
            if (child instanceof UIElement e)
            {
                this.add(element, e);
            }
        }
    }

    @Override
    public void add(UIElement parent, UIElement child)
    {
        child.resizer(new Placed(child));
    }

    @Override
    public void remove(UIElement parent, UIElement child)
    {
        if (child.resizer() instanceof Placed)
        {
            child.resizer(child.getFlex());
        }
    }

    /** The children that take part in the layout: direct, visible UIElements. */
    protected List<UIElement> children()
    {
        List<UIElement> list = new ArrayList<>();

        for (IUIElement child : this.element.getChildren())
        {
            if (child instanceof UIElement e && e.isVisible())
            {
                list.add(e);
            }
        }

        return list;
    }

    /**
     * The height a child asks for at the given width: its flex height (offset and min/max), or,
     * for a child that is itself a vertical column, the height of that column's content clamped to
     * its min/max.
     */
    public static int heightOf(UIElement child, int width)
    {
        Flex flex = child.getFlex();

        if (flex.post instanceof ColumnResizer column && column.fitsHeight())
        {
            return flex.h.clamp(column.contentHeight(width));
        }

        return flex.h.size(0);
    }

    /**
     * The resizer of a laid-out child: the layout has already written the child's area, so
     * applying keeps it.
     */
    public static class Placed extends ElementResizer
    {
        public Placed(UIElement child)
        {
            super(child);
        }

        @Override
        public void apply(Area area)
        {}
    }
}
