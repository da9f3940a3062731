package braridor.bbs_mod.ui.utils.resizers.layout;

import java.util.List;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;

/**
 * Places the children in cells of items columns, left to right and then down, margin pixels
 * apart. Cells are as wide as the inner width allows and as tall as the child's flex height (or
 * square when it has none).
 */
public class GridResizer extends LayoutResizer
{
    public int items = 2;

    public static GridResizer apply(UIElement element, int margin)
    {
        return new GridResizer(element, margin);
    }

    protected GridResizer(UIElement element, int margin)
    {
        super(element, margin);
    }

    @Override
    public void apply(Area area)
    {
        List<UIElement> children = this.children();
        int columns = Math.max(1, this.items);
        int cell = (area.w - this.padding * 2 - this.margin * (columns - 1)) / columns;
        int x = area.x + this.padding;
        int y = area.y + this.padding;
        int rowH = 0;

        for (int i = 0; i < children.size(); i++)
        {
            UIElement child = children.get(i);
            int h = child.getFlex().h.isSet() ? child.getFlex().h.size(0) : cell;
            int column = i % columns;

            if (column == 0 && i > 0)
            {
                y += rowH + this.margin;
                rowH = 0;
            }

            child.area.set(x + column * (cell + this.margin), y, cell, h);
            rowH = Math.max(rowH, h);
        }
    }
}
