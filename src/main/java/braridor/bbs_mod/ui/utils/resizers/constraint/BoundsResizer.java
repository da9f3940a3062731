package braridor.bbs_mod.ui.utils.resizers.constraint;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.resizers.ElementResizer;

/**
 * Keeps an element inside the target's area, padding pixels from its edges: the element is moved
 * back in, and shrunk when it is larger than the room.
 */
public class BoundsResizer extends ElementResizer
{
    public UIElement target;
    public int padding;

    public static BoundsResizer apply(UIElement element, UIElement target, int padding)
    {
        BoundsResizer resizer = new BoundsResizer(element, target, padding);

        element.getFlex().post = resizer;

        return resizer;
    }

    protected BoundsResizer(UIElement element, UIElement target, int padding)
    {
        super(element);

        this.target = target;
        this.padding = padding;
    }

    @Override
    public void apply(Area area)
    {
        if (this.target == null)
        {
            return;
        }

        Area t = this.target.area;
        int minX = t.x + this.padding;
        int minY = t.y + this.padding;
        int maxX = t.ex() - this.padding;
        int maxY = t.ey() - this.padding;

        area.w = Math.max(0, Math.min(area.w, maxX - minX));
        area.h = Math.max(0, Math.min(area.h, maxY - minY));
        area.x = Math.max(minX, Math.min(area.x, maxX - area.w));
        area.y = Math.max(minY, Math.min(area.y, maxY - area.h));
    }
}
