/*
 * Shows ContextActions in a UIList with a null callback and a replaced click handler: a left click
 * inside calls pick with the row under the mouse. pick closes the menu and runs the action.
 * setMouse sizes the menu from the entries before placing it. The list sits 2 pixels in from the
 * top and bottom, with ITEM_HEIGHT rows.
 */
package braridor.bbs_mod.ui.framework.elements.context;

import java.util.List;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.context.ContextAction;
import braridor.bbs_mod.utils.CollectionUtils;

/**
 * A context menu listing actions, one per row. Picking one closes the menu and runs it; headers
 * (see ContextAction.waehlbar) cannot be picked.
 */
public class UISimpleContextMenu extends UIContextMenu
{
    public static final int ITEM_HEIGHT = 20;

    public final UIList<ContextAction> actions;

    public UISimpleContextMenu(List<ContextAction> actions)
    {
        this.actions = new UIList<>(null)
        {
            @Override
            protected boolean subMouseClicked(UIContext context)
            {
                // Scroll bar clicks are checked first, so grabbing the bar never picks a row.
                if (this.scroll.mouseClicked(context))
                {
                    return true;
                }

                if (context.mouseButton == 0 && this.area.isInside(context))
                {
                    // pick returns without effect for a null action or one whose waehlbar is
                    // false, so such clicks change nothing.
                    UISimpleContextMenu.this.pick(context, CollectionUtils.getSafe(this.getList(), this.getHoveredIndex(context)));

                    // Any left click inside is claimed, even on a row that cannot be picked, so it
                    // goes no further.
                    return true;
                }

                return false;
            }

            @Override
            protected void renderElementPart(UIContext context, ContextAction action, int i, int x, int y, boolean hover, boolean selected)
            {
                // The hover highlight is passed only for entries whose waehlbar is true.
                action.render(context, context.batcher.getFont(), x, y, this.area.w, this.scroll.scrollItemSize, hover && action.waehlbar(), selected);
            }

            @Override
            protected String elementToString(UIContext context, int i, ContextAction action)
            {
                return action.label == null ? "" : action.label.get();
            }
        };

        // The row height must match ITEM_HEIGHT, because setMouse sizes the menu with that
        // constant.
        this.actions.scroll.scrollItemSize = ITEM_HEIGHT;
        this.actions.setList(actions);
        // The list spans the menu's full width and its height less 4, starting 2 pixels down.
        this.actions.relative(this).xy(0, 2).w(1F).h(1F, -4);
        this.add(this.actions);
    }

    private void pick(UIContext context, ContextAction action)
    {
        if (action == null || !action.waehlbar())
        {
            return;
        }

        // The menu closes before the runnable runs. An action with a null runnable still closes
        // the menu.
        context.closeContextMenu();

        if (action.runnable != null)
        {
            action.runnable.run();
        }
    }

    @Override
    public boolean isEmpty()
    {
        return this.actions.getList().isEmpty();
    }

    /** As wide as the widest entry (at least 100) and as tall as all rows. */
    @Override
    public void setMouse(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        int w = 100;

        for (ContextAction action : this.actions.getList())
        {
            // Each entry adds 8 pixels of padding to its own width; for example, a 150-pixel entry
            // makes the menu 158 wide, while narrower entries leave it at 100.
            w = Math.max(w, action.getWidth(font) + 8);
        }

        // Five entries give 5 * 20 + 4 = 104 pixels, where the 4 matches the list's 2-pixel insets
        // at the top and bottom.
        this.wh(w, this.actions.getList().size() * ITEM_HEIGHT + 4);

        super.setMouse(context);
    }
}
