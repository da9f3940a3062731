package braridor.bbs_mod.ui.framework.elements.context;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * A menu that pops up at the mouse over everything else (see UIContext.setContextMenu) and stays
 * on screen. A click outside it or Escape closes it.
 */
public abstract class UIContextMenu extends UIElement
{
    public abstract boolean isEmpty();

    /** Puts the menu's corner at the mouse, kept 5 pixels inside the screen. */
    public void setMouse(UIContext context)
    {
        this.xy(context.globalX(context.mouseX), context.globalY(context.mouseY));
        this.bounds(context.menu.overlay, 5);
    }

    /** Clicks and wheel turns inside the menu stay with it. */
    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        return this.area.isInside(context);
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        return this.area.isInside(context);
    }

    @Override
    public void render(UIContext context)
    {
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff1d1d1d);
        context.batcher.outline(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff3d3d3d);

        super.render(context);
    }
}
