/*
 * Gives element-bound resizers one way to report their rectangle: subclasses write only apply, and
 * every getter reads the element's current area.
 */
package braridor.bbs_mod.ui.utils.resizers;

import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * A resizer whose position and size are those its element's area already has.
 */
public abstract class ElementResizer implements IResizer
{
    /**
     * Its area is read on each call and never cached here.
     */
    protected final UIElement element;

    protected ElementResizer(UIElement element)
    {
        this.element = element;
    }

    @Override
    public int getX()
    {
        return this.element.area.x;
    }

    @Override
    public int getY()
    {
        return this.element.area.y;
    }

    @Override
    public int getW()
    {
        return this.element.area.w;
    }

    @Override
    public int getH()
    {
        return this.element.area.h;
    }
}
