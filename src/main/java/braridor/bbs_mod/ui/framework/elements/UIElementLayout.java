/*
 * Holds an element's layout settings (a margin, a Flex whose x, y, w and h units each take a float
 * value and an int offset, and the resizer reported for layout) and exposes fluent setters that
 * write into them. Every setter returns this cast to UIElement, so the class only works as a
 * superclass of UIElement; any other subclass would throw ClassCastException on the first call.
 * The row, column, grid and bounds methods reuse a post resizer of the matching type already
 * stored in the Flex and otherwise delegate to that resizer's static apply.
 */
package braridor.bbs_mod.ui.framework.elements;

import braridor.bbs_mod.ui.utils.resizers.Flex;
import braridor.bbs_mod.ui.utils.resizers.IResizer;
import braridor.bbs_mod.ui.utils.resizers.Margin;
import braridor.bbs_mod.ui.utils.resizers.constraint.BoundsResizer;
import braridor.bbs_mod.ui.utils.resizers.layout.ColumnResizer;
import braridor.bbs_mod.ui.utils.resizers.layout.GridResizer;
import braridor.bbs_mod.ui.utils.resizers.layout.RowResizer;

public abstract class UIElementLayout
{
    public final Margin margin = new Margin();
    protected Flex flex = new Flex();
    /**
     * Starts as the same object as flex; after resizer(IResizer) swaps it, the setters below still
     * edit flex, which resizer() then no longer returns.
     */
    protected IResizer resizer = this.flex;

    public Flex getFlex()
    {
        return this.flex;
    }

    public IResizer resizer()
    {
        return this.resizer;
    }

    public UIElement resizer(IResizer resizer)
    {
        this.resizer = resizer;
        return (UIElement) this;
    }

    public UIElement resetFlex()
    {
        this.flex.x.reset();
        this.flex.y.reset();
        this.flex.w.reset();
        this.flex.h.reset();
        // Clearing post means the next row, column, grid or bounds call finds no resizer to reuse
        // and goes through apply again.
        this.flex.post = null;
        this.flex.relative = null;

        return (UIElement) this;
    }

    /**
     * Integer arguments are stored as each unit's offset with a float value of 0, e.g. set(10, 20,
     * 100, 16) gives offsets 10, 20, 100 and 16.
     */
    public UIElement set(int x, int y, int w, int h)
    {
        this.flex.x.set(0F, x);
        this.flex.y.set(0F, y);
        this.flex.w.set(0F, w);
        this.flex.h.set(0F, h);

        return (UIElement) this;
    }

    public UIElement x(int offset)
    {
        this.flex.x.set(0F, offset);
        return (UIElement) this;
    }

    /**
     * Float overloads store the value with offset 0, while the two-argument form sets both, e.g.
     * x(0.5F, -10) stores 0.5F and -10.
     */
    public UIElement x(float value)
    {
        this.flex.x.set(value, 0);
        return (UIElement) this;
    }

    public UIElement x(float value, int offset)
    {
        this.flex.x.set(value, offset);
        return (UIElement) this;
    }

    public UIElement y(int offset)
    {
        this.flex.y.set(0F, offset);
        return (UIElement) this;
    }

    public UIElement y(float value)
    {
        this.flex.y.set(value, 0);
        return (UIElement) this;
    }

    public UIElement y(float value, int offset)
    {
        this.flex.y.set(value, offset);
        return (UIElement) this;
    }

    public UIElement w(int offset)
    {
        this.flex.w.set(0F, offset);
        return (UIElement) this;
    }

    public UIElement w(float value)
    {
        this.flex.w.set(value, 0);
        return (UIElement) this;
    }

    public UIElement w(float value, int offset)
    {
        this.flex.w.set(value, offset);
        return (UIElement) this;
    }

    /**
     * The wTo overloads change only the fields they are given, so an anchor or offset left from an
     * earlier wTo call survives wTo(flex).
     */
    public UIElement wTo(IResizer flex)
    {
        this.flex.w.target = flex;
        return (UIElement) this;
    }

    public UIElement wTo(IResizer flex, int offset)
    {
        this.flex.w.target = flex;
        this.flex.w.offset = offset;
        return (UIElement) this;
    }

    public UIElement wTo(IResizer flex, float anchor)
    {
        this.flex.w.target = flex;
        this.flex.w.targetAnchor = anchor;
        return (UIElement) this;
    }

    public UIElement wTo(IResizer flex, float anchor, int offset)
    {
        this.flex.w.target = flex;
        this.flex.w.targetAnchor = anchor;
        this.flex.w.offset = offset;
        return (UIElement) this;
    }

    public UIElement h(int offset)
    {
        this.flex.h.set(0F, offset);
        return (UIElement) this;
    }

    public UIElement h(float value)
    {
        this.flex.h.set(value, 0);
        return (UIElement) this;
    }

    public UIElement h(float value, int offset)
    {
        this.flex.h.set(value, offset);
        return (UIElement) this;
    }

    /**
     * Unlike wTo, every hTo overload funnels into the four-argument form, so an omitted anchor or
     * offset is reset to 0 rather than kept.
     */
    public UIElement hTo(IResizer target)
    {
        return this.hTo(target, 0);
    }

    public UIElement hTo(IResizer target, int offset)
    {
        return this.hTo(target, 0F, offset);
    }

    public UIElement hTo(IResizer target, float anchor)
    {
        return this.hTo(target, anchor, 0);
    }

    public UIElement hTo(IResizer target, float anchor, int offset)
    {
        this.flex.h.target = target;
        this.flex.h.targetAnchor = anchor;
        this.flex.h.offset = offset;

        return (UIElement) this;
    }

    public UIElement xy(int x, int y)
    {
        this.flex.x.set(0F, x);
        this.flex.y.set(0F, y);
        return (UIElement) this;
    }

    /**
     * Uses the one-argument set of each unit, not set(value, 0) as x(float) and y(float) do.
     */
    public UIElement xy(float x, float y)
    {
        this.flex.x.set(x);
        this.flex.y.set(y);
        return (UIElement) this;
    }

    public UIElement wh(int w, int h)
    {
        this.flex.w.set(0F, w);
        this.flex.h.set(0F, h);
        return (UIElement) this;
    }

    public UIElement full(IResizer relative)
    {
        return this.relative(relative).wh(1F, 1F);
    }

    public UIElement full(UIElement relative)
    {
        return this.relative(relative).wh(1F, 1F);
    }
    
    public UIElement wh(float w, float h)
    {
        this.flex.w.set(w);
        this.flex.h.set(h);
        return (UIElement) this;
    }

    public UIElement minW(int max)
    {
        this.flex.w.min = max;
        return (UIElement) this;
    }

    public UIElement minH(int max)
    {
        this.flex.h.min = max;
        return (UIElement) this;
    }

    public UIElement maxW(int max)
    {
        this.flex.w.max = max;
        return (UIElement) this;
    }

    public UIElement maxH(int max)
    {
        this.flex.h.max = max;
        return (UIElement) this;
    }

    public UIElement anchor(float x)
    {
        return this.anchor(x, x);
    }

    public UIElement anchor(float x, float y)
    {
        this.flex.x.anchor = x;
        this.flex.y.anchor = y;
        return (UIElement) this;
    }

    public UIElement anchorX(float x)
    {
        this.flex.x.anchor = x;
        return (UIElement) this;
    }

    public UIElement anchorY(float y)
    {
        this.flex.y.anchor = y;
        return (UIElement) this;
    }

    public RowResizer row()
    {
        return this.row(3);
    }

    public RowResizer row(int margin)
    {
        // An existing RowResizer is returned as is, so the margin of this call is not applied once
        // a row layout is stored in post.
        if (this.flex.post instanceof RowResizer)
        {
            return (RowResizer) this.flex.post;
        }

        return RowResizer.apply((UIElement) this, margin);
    }

    public ColumnResizer column()
    {
        return this.column(3);
    }

    public ColumnResizer column(int margin)
    {
        if (this.flex.post instanceof ColumnResizer)
        {
            return (ColumnResizer) this.flex.post;
        }

        return ColumnResizer.apply((UIElement) this, margin);
    }

    public GridResizer grid(int margin)
    {
        if (this.flex.post instanceof GridResizer)
        {
            return (GridResizer) this.flex.post;
        }

        return GridResizer.apply((UIElement) this, margin);
    }

    public BoundsResizer bounds(UIElement target, int padding)
    {
        // Unlike row, column and grid, an existing BoundsResizer is updated in place with the new
        // target and padding before it is returned.
        if (this.flex.post instanceof BoundsResizer boundsResizer)
        {
            boundsResizer.target = target;
            boundsResizer.padding = padding;

            return boundsResizer;
        }

        return BoundsResizer.apply((UIElement) this, target, padding);
    }

    public UIElement relative(UIElement element)
    {
        // Stores the element's area, not the element itself, as the relative resizer; a null
        // element throws NullPointerException.
        this.flex.relative = element.area;
        return (UIElement) this;
    }

    public UIElement relative(IResizer relative)
    {
        this.flex.relative = relative;
        return (UIElement) this;
    }

    public UIElement post(IResizer post)
    {
        // Overwrites flex.post, the field that row, column, grid and bounds inspect for reuse.
        this.flex.post = post;
        return (UIElement) this;
    }

    /* Margin */
    public UIElement margin(int all)
    {
        return this.margin(all, all);
    }

    public UIElement margin(int horizontal, int vertical)
    {
        // Expands to left = right = horizontal and top = bottom = vertical, e.g. margin(5, 2)
        // passes 5, 2, 5, 2 to Margin.all, and margin(4) passes 4, 4, 4, 4.
        return this.margin(horizontal, vertical, horizontal, vertical);
    }

    public UIElement margin(int left, int top, int right, int bottom)
    {
        this.margin.all(left, top, right, bottom);
        return (UIElement) this;
    }

    public UIElement marginLeft(int left)
    {
        this.margin.left(left);
        return (UIElement) this;
    }

    public UIElement marginTop(int top)
    {
        this.margin.top(top);
        return (UIElement) this;
    }

    public UIElement marginRight(int right)
    {
        this.margin.right(right);
        return (UIElement) this;
    }

    public UIElement marginBottom(int bottom)
    {
        this.margin.bottom(bottom);
        return (UIElement) this;
    }
}
