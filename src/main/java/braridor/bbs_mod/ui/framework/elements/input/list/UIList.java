package braridor.bbs_mod.ui.framework.elements.input.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.Scroll;

import org.lwjgl.glfw.GLFW;

/**
 * A scrollable list of rows, scroll.scrollItemSize pixels tall. A left click selects the row
 * under the mouse and calls the callback with the selection. A filter (see
 * {@link ListFilterText}) hides the rows whose text does not contain every word of it.
 */
public class UIList<T> extends UIElement
{
    public static final int ITEM_HEIGHT = 16;

    public Scroll scroll;
    /** Indices (into the full list) of the selected rows. */
    public List<Integer> current = new ArrayList<>();
    public Consumer<List<T>> callback;
    /** Draws a dark background behind the rows. */
    public boolean background;

    protected List<T> list = new ArrayList<>();
    /** Indices of the rows that pass the filter, in order. */
    private final List<Integer> visible = new ArrayList<>();
    private String filter = "";
    private boolean sorting;
    private boolean keyNavigation;
    private int dragging = -1;

    public UIList(Consumer<List<T>> callback)
    {
        this.callback = callback;
        this.scroll = new Scroll(this.area, ITEM_HEIGHT);
    }

    public UIList<T> background()
    {
        this.background = true;

        return this;
    }

    /* Content */

    /** Rows can be dragged to a new place ({@link #handleSwap}). */
    public UIList<T> sorting()
    {
        this.sorting = true;

        return this;
    }

    /** Up and down keys move the selection ({@link #onSelectionMoved}). */
    public UIList<T> keyNavigation()
    {
        this.keyNavigation = true;

        return this;
    }

    public List<T> getList()
    {
        return this.list;
    }

    /** Shows the given list (the list object itself is kept); the selection is cleared. */
    public void setList(List<T> list)
    {
        this.list = list == null ? new ArrayList<>() : list;
        this.current.clear();
        this.update();
    }

    public void add(T element)
    {
        this.list.add(element);
        this.update();
    }

    public void add(List<T> elements)
    {
        this.list.addAll(elements);
        this.update();
    }

    public void clear()
    {
        this.list.clear();
        this.current.clear();
        this.update();
    }

    /** Sorts the elements by their text (the selection is cleared). */
    public void sort()
    {
        UIContext context = this.getContext();

        this.list.sort((a, b) -> this.elementToString(context, 0, a).compareTo(this.elementToString(context, 0, b)));
        this.current.clear();
        this.update();
    }

    /** Re-applies the filter and sizes the scroll to the visible rows. */
    public void update()
    {
        this.visible.clear();

        String[] words = ListFilterText.worte(this.filter.toLowerCase());

        for (int i = 0; i < this.list.size(); i++)
        {
            if (this.filter.isBlank() || ListFilterText.enthaeltAlle(ListFilterText.entschaerfe(this.elementToString(this.getContext(), i, this.list.get(i))).toLowerCase(), words))
            {
                this.visible.add(i);
            }
        }

        this.scroll.setSize(this.visible.size());
        this.scroll.clamp();
    }

    /** Shows only the rows matching every word of the filter; a blank filter shows all. */
    public void filter(String filter)
    {
        this.filter = filter == null ? "" : filter;
        this.update();
    }

    /* Selection */

    public List<T> getCurrent()
    {
        List<T> selected = new ArrayList<>();

        for (int index : this.current)
        {
            if (index >= 0 && index < this.list.size())
            {
                selected.add(this.list.get(index));
            }
        }

        return selected;
    }

    public T getCurrentFirst()
    {
        return this.getIndex() >= 0 ? this.list.get(this.getIndex()) : null;
    }

    /** Index of the (first) selected row, or -1. */
    public int getIndex()
    {
        return this.current.isEmpty() || this.current.get(0) >= this.list.size() ? -1 : this.current.get(0);
    }

    /** Selects the row (nothing when out of range); the callback is not called. */
    public void setIndex(int index)
    {
        this.current.clear();

        if (index >= 0 && index < this.list.size())
        {
            this.current.add(index);
        }
    }

    public void setCurrent(T element)
    {
        this.setIndex(this.list.indexOf(element));
    }

    public void setCurrent(List<T> elements)
    {
        this.current.clear();

        for (T element : elements)
        {
            int index = this.list.indexOf(element);

            if (index >= 0)
            {
                this.current.add(index);
            }
        }
    }

    public void setCurrentDirect(T element)
    {
        this.setCurrent(element);
    }

    public void scrollCurrentIntoView()
    {
        int row = this.visible.indexOf(this.getIndex());

        if (row >= 0)
        {
            this.scroll.scrollIntoView(row * this.scroll.scrollItemSize, this.scroll.scrollItemSize);
        }
    }

    public int getIndexAtCursor(UIContext context)
    {
        return this.getHoveredIndex(context);
    }

    /** Moves the element at from to to. */
    protected void handleSwap(int from, int to)
    {
        this.list.add(to, this.list.remove(from));
        this.setIndex(to);
        this.update();
    }

    protected void onSelectionMoved()
    {
        if (this.callback != null)
        {
            this.callback.accept(this.getCurrent());
        }
    }

    public void deselect()
    {
        this.current.clear();
    }

    /** The element shown in that row (counting only the rows the filter lets through), or null. */
    public T getElementAt(int row)
    {
        return row >= 0 && row < this.visible.size() ? this.list.get(this.visible.get(row)) : null;
    }

    /** The full-list index of the row under the mouse, or -1. */
    public int getHoveredIndex(UIContext context)
    {
        if (!this.area.isInside(context))
        {
            return -1;
        }

        int row = this.scroll.getIndex(context.mouseX, context.mouseY);

        return row >= 0 && row < this.visible.size() ? this.visible.get(row) : -1;
    }

    /* Input */

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (this.scroll.mouseClicked(context))
        {
            return true;
        }

        if (context.mouseButton != 0 || !this.area.isInside(context))
        {
            return false;
        }

        int index = this.getHoveredIndex(context);

        if (index >= 0)
        {
            this.setIndex(index);
            this.dragging = this.sorting ? index : -1;

            if (this.callback != null)
            {
                this.callback.accept(this.getCurrent());
            }
        }

        return true;
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        this.scroll.mouseReleased(context);

        int from = this.dragging;
        int to = this.getHoveredIndex(context);

        this.dragging = -1;

        if (from >= 0 && to >= 0 && from != to)
        {
            this.handleSwap(from, to);
        }

        return false;
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (!this.keyNavigation || this.list.isEmpty() || this.visible.isEmpty() || !this.area.isInside(context))
        {
            return false;
        }

        int step = context.isPressed(GLFW.GLFW_KEY_UP) ? -1 : context.isPressed(GLFW.GLFW_KEY_DOWN) ? 1 : 0;

        if (step == 0)
        {
            return false;
        }

        this.setIndex(this.visible.get(Math.max(0, Math.min(this.visible.size() - 1, this.visible.indexOf(this.getIndex()) + step))));
        this.scrollCurrentIntoView();
        this.onSelectionMoved();

        return true;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        return this.scroll.mouseScroll(context);
    }

    /* Drawing */

    @Override
    public void render(UIContext context)
    {
        /* The list may have been changed directly through getList() */
        if (this.filter.isBlank() && this.visible.size() != this.list.size())
        {
            this.update();
        }

        this.scroll.drag(context);

        if (this.background)
        {
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff1a1a1a);
        }

        context.batcher.clip(this.area, context);

        for (boolean postDraw : new boolean[] {false, true})
        {
            int i = 0;

            for (int index : new ArrayList<>(this.visible))
            {
                if (index >= this.list.size())
                {
                    break;
                }

                i = this.renderElement(context, this.list.get(index), i, index, postDraw);

                if (i == -1)
                {
                    break;
                }
            }
        }

        context.batcher.unclip(context);
        this.scroll.renderScrollbar(context.batcher);

        super.render(context);
    }

    /**
     * Draws one row. i counts the rows drawn (it sets the row's position), index is the element's
     * place in the full list. The second pass (postDraw) is for drawing over all rows.
     *
     * @return the next i, or -1 once the rows are past the bottom of the area
     */
    public int renderElement(UIContext context, T element, int i, int index, boolean postDraw)
    {
        int h = this.scroll.scrollItemSize;
        int y = this.area.y + i * h - (int) this.scroll.getScroll();

        if (y + h <= this.area.y)
        {
            return i + 1;
        }

        if (y >= this.area.ey())
        {
            return -1;
        }

        if (!postDraw)
        {
            boolean hover = this.area.isInside(context) && context.mouseY >= y && context.mouseY < y + h;

            this.renderElementPart(context, element, index, this.area.x, y, hover, this.current.contains(index));
        }

        return i + 1;
    }

    protected void renderElementPart(UIContext context, T element, int i, int x, int y, boolean hover, boolean selected)
    {
        int h = this.scroll.scrollItemSize;

        if (selected)
        {
            context.batcher.box(x, y, this.area.ex(), y + h, 0xff2f4f7f);
        }
        else if (hover)
        {
            context.batcher.box(x, y, this.area.ex(), y + h, 0x22ffffff);
        }

        String text = context.batcher.getFont().limitToWidth(this.elementToString(context, i, element), this.area.w - 8);

        context.batcher.text(text, x + 4, y + (h - context.batcher.getFont().getHeight()) / 2, hover ? 0xffffffff : 0xffe0e0e0);
    }

    /** The row's text (also what the filter matches); context is null outside a menu. */
    protected String elementToString(UIContext context, int i, T element)
    {
        return String.valueOf(element);
    }
}
