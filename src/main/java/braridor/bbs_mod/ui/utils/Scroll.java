package braridor.bbs_mod.ui.utils;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

/**
 * Vertical scrolling of content scrollSize pixels tall inside area. For lists, scrollItemSize is
 * the height of one row. The scroll bar sits at the right edge and can be dragged.
 */
public class Scroll
{
    public static final int BAR_WIDTH = 4;

    public Area area;
    public int scrollSize;
    public int scrollItemSize;

    protected double scroll;
    private boolean dragging;
    private int dragOffset;

    public Scroll(Area area)
    {
        this(area, 0);
    }

    public Scroll(Area area, int scrollItemSize)
    {
        this.area = area;
        this.scrollItemSize = scrollItemSize;
    }

    public double getScroll()
    {
        return this.scroll;
    }

    public void setScroll(double scroll)
    {
        this.scroll = scroll;
        this.clamp();
    }

    public void scrollTo(int position)
    {
        this.setScroll(position);
    }

    /** Scrolls just enough that the span position .. position + size is in view. */
    public void scrollIntoView(int position, int size)
    {
        if (position < this.scroll)
        {
            this.setScroll(position);
        }
        else if (position + size > this.scroll + this.area.h)
        {
            this.setScroll(position + size - this.area.h);
        }
    }

    /** Keeps the scroll within 0 .. scrollSize - area height. */
    public void clamp()
    {
        this.scroll = Math.max(0, Math.min(this.scroll, this.getMaxScroll()));
    }

    public int getMaxScroll()
    {
        return Math.max(0, this.scrollSize - this.area.h);
    }

    /** Room for rows * scrollItemSize pixels. */
    public void setSize(int items)
    {
        this.scrollSize = items * this.scrollItemSize;
    }

    /** The row under the point (ignoring x), or -1 above the first row. */
    public int getIndex(int x, int y)
    {
        if (this.scrollItemSize <= 0)
        {
            return -1;
        }

        int offset = y - this.area.y + (int) this.scroll;

        return offset < 0 ? -1 : offset / this.scrollItemSize;
    }

    public boolean hasScrollbar()
    {
        return this.scrollSize > this.area.h;
    }

    /** The bar: full height of the area at its right edge (empty without a scroll bar). */
    public Area getScrollbarArea()
    {
        return this.hasScrollbar() ? new Area(this.area.ex() - BAR_WIDTH, this.area.y, BAR_WIDTH, this.area.h) : new Area();
    }

    /** The handle inside the bar, as tall as the visible share of the content. */
    private Area getHandleArea()
    {
        Area bar = this.getScrollbarArea();
        int h = Math.max(8, (int) (bar.h * (this.area.h / (float) Math.max(1, this.scrollSize))));
        int y = bar.y + (int) ((bar.h - h) * (this.scroll / Math.max(1, this.getMaxScroll())));

        return new Area(bar.x, y, bar.w, h);
    }

    /* Input */

    /** One wheel notch moves one row (20 pixels without rows); positive wheel goes up. */
    public boolean mouseScroll(UIContext context)
    {
        if (!this.area.isInside(context) || !this.hasScrollbar())
        {
            return false;
        }

        int step = this.scrollItemSize > 0 ? this.scrollItemSize : 20;

        this.setScroll(this.scroll - context.mouseWheel * step);

        return true;
    }

    /** A left click on the bar grabs the handle (or jumps to the clicked spot). */
    public boolean mouseClicked(UIContext context)
    {
        if (context.mouseButton != 0 || !this.getScrollbarArea().isInside(context))
        {
            return false;
        }

        Area handle = this.getHandleArea();

        this.dragging = true;
        this.dragOffset = handle.isInside(context) ? context.mouseY - handle.y : handle.h / 2;
        this.drag(context);

        return true;
    }

    public void mouseReleased(UIContext context)
    {
        this.dragging = false;
    }

    /** Follows the mouse while the handle is held. */
    public void drag(UIContext context)
    {
        if (!this.dragging)
        {
            return;
        }

        Area bar = this.getScrollbarArea();
        Area handle = this.getHandleArea();
        float factor = (context.mouseY - this.dragOffset - bar.y) / (float) Math.max(1, bar.h - handle.h);

        this.setScroll(factor * this.getMaxScroll());
    }

    /* Drawing */

    public void renderScrollbar(Batcher2D batcher)
    {
        if (!this.hasScrollbar())
        {
            return;
        }

        Area handle = this.getHandleArea();

        bar(batcher, handle.x, handle.y, handle.ex(), handle.ey(), this.dragging ? 0xffaaaaaa : 0x88ffffff);
    }

    /** Draws a scroll bar handle from x1, y1 to x2, y2. */
    public static void bar(Batcher2D batcher, int x1, int y1, int x2, int y2, int color)
    {
        batcher.box(x1, y1, x2, y2, color);
    }
}
