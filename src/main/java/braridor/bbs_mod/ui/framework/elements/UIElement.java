package braridor.bbs_mod.ui.framework.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.keys.KeybindManager;

/**
 * The base of every editor UI element: an area computed by its resizer, children drawn in order
 * (later ones on top), input handed to the children front-most first and then to the element
 * itself, keybinds, a tooltip and a right-click context menu.
 */
public class UIElement extends UIElementLayout implements IUIElement
{
    public final Area area = new Area();

    protected UIElement parent;
    private final List<IUIElement> children = new ArrayList<>();
    /** Fillers of the right-click menu; read by reflection by the command palette. */
    private List<Consumer<ContextMenuManager>> contextOptions;
    private KeybindManager keybinds;
    protected IKey tooltip;
    private boolean visible = true;
    private boolean enabled = true;

    public UIElement()
    {}

    /* Tree */

    public UIElement getParent()
    {
        return this.parent;
    }

    /** The top-most ancestor (this element when it has no parent). */
    public UIElement getRoot()
    {
        UIElement element = this;

        while (element.parent != null)
        {
            element = element.parent;
        }

        return element;
    }

    /** Puts the element's own state (what an undo step should bring back) into the data. */
    public void collectUndoData(MapType data)
    {}

    /**
     * The undo data of this element and its descendants: its own, then each child's that has any
     * under the child's index.
     */
    public MapType collectAllUndoData()
    {
        MapType data = new MapType();

        this.collectUndoData(data);

        for (int i = 0; i < this.children.size(); i++)
        {
            if (this.children.get(i) instanceof UIElement child)
            {
                MapType childData = child.collectAllUndoData();

                if (!childData.isEmpty())
                {
                    data.put(String.valueOf(i), childData);
                }
            }
        }

        return data;
    }

    /** The direct children, drawing order (read-only). */
    public List<IUIElement> getChildren()
    {
        return Collections.unmodifiableList(this.children);
    }

    /** All descendants of the given class, depth first in drawing order. */
    public <T> List<T> getChildren(Class<T> clazz)
    {
        List<T> list = new ArrayList<>();

        this.collect(clazz, list);

        return list;
    }

    private <T> void collect(Class<T> clazz, List<T> list)
    {
        for (IUIElement child : this.children)
        {
            if (clazz.isInstance(child))
            {
                list.add(clazz.cast(child));
            }

            if (child instanceof UIElement element)
            {
                element.collect(clazz, list);
            }
        }
    }

    /** Appends the elements (each leaves its old parent first). */
    public void add(UIElement... elements)
    {
        for (UIElement element : elements)
        {
            if (element == null)
            {
                continue;
            }

            element.removeFromParent();
            element.parent = this;
            this.children.add(element);

            if (this.flex.post != null)
            {
                this.flex.post.add(this, element);
            }
        }
    }

    public void remove(UIElement element)
    {
        if (this.children.remove(element))
        {
            element.parent = null;

            if (this.flex.post != null)
            {
                this.flex.post.remove(this, element);
            }
        }
    }

    public void removeAll()
    {
        for (IUIElement child : new ArrayList<>(this.children))
        {
            if (child instanceof UIElement element)
            {
                this.remove(element);
            }
        }

        this.children.clear();
    }

    public void removeFromParent()
    {
        if (this.parent != null)
        {
            this.parent.remove(this);
        }
    }

    /* State */

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return this.visible;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled && this.visible;
    }

    /* Layout */

    /**
     * Computes the area (the flex against the relative rectangle or the parent's area), then the
     * post resizer (layouts place the children), then the children, then postApply.
     */
    @Override
    public void resize()
    {
        if (this.resizer == this.flex)
        {
            this.flex.apply(this.area, this.parent == null ? null : this.parent.area);
        }
        else if (this.resizer != null)
        {
            this.resizer.apply(this.area);
        }

        if (this.flex.post != null)
        {
            this.flex.post.apply(this.area);
        }

        for (IUIElement child : new ArrayList<>(this.children))
        {
            child.resize();
        }

        if (this.flex.post != null)
        {
            this.flex.post.postApply(this.area);
        }

        this.afterResizeApplied();
    }

    /** Called at the end of every resize. */
    public void afterResizeApplied()
    {}

    /** True when the element shows inside the given area. */
    public boolean canBeRendered(Area viewport)
    {
        return this.area.intersects(viewport);
    }

    /* Keys, tooltip, context menu */

    public KeybindManager keys()
    {
        if (this.keybinds == null)
        {
            this.keybinds = new KeybindManager();
        }

        return this.keybinds;
    }

    public UIElement tooltip(IKey tooltip)
    {
        this.tooltip = tooltip;

        return this;
    }

    public IKey getTooltip()
    {
        return this.tooltip;
    }

    /** Adds entries to the element's right-click menu. */
    public UIElement context(Consumer<ContextMenuManager> consumer)
    {
        if (this.contextOptions == null)
        {
            this.contextOptions = new ArrayList<>();
        }

        this.contextOptions.add(consumer);

        return this;
    }

    /** The right-click menu built from the context entries, or null when there are none. */
    public UIContextMenu createContextMenu(UIContext context)
    {
        if (this.contextOptions == null || this.contextOptions.isEmpty())
        {
            return null;
        }

        ContextMenuManager manager = new ContextMenuManager();

        for (Consumer<ContextMenuManager> consumer : this.contextOptions)
        {
            consumer.accept(manager);
        }

        return manager.actions.isEmpty() ? null : manager.create();
    }

    /** The context of the menu this element is shown in, or null when it is not in one. */
    public UIContext getContext()
    {
        return this.getRoot() instanceof UIBaseMenu.UIRootElement root ? root.getContext() : null;
    }

    /* Input: children front-most first, then the element itself */

    /**
     * Hands an event to the enabled children, front-most (last added) first. Stops at the first
     * child that takes it, unless all is set (then every child gets it and the first taker is
     * returned).
     */
    protected IUIElement dispatch(UIContext context, Function<IUIElement, IUIElement> event, boolean all)
    {
        IUIElement handled = null;
        List<IUIElement> children = new ArrayList<>(this.children);

        for (int i = children.size() - 1; i >= 0; i--)
        {
            IUIElement child = children.get(i);

            if (child.isEnabled())
            {
                IUIElement result = event.apply(child);

                if (handled == null && result != null)
                {
                    handled = result;

                    if (!all)
                    {
                        break;
                    }
                }
            }
        }

        return handled;
    }

    /** A right click inside opens the context menu, when the element has entries for one. */
    @Override
    public IUIElement mouseClicked(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        IUIElement result = this.dispatch(context, (child) -> child.mouseClicked(context), false);

        if (result != null)
        {
            return result;
        }

        if (context.mouseButton == 1 && this.area.isInside(context))
        {
            UIContextMenu menu = this.createContextMenu(context);

            if (menu != null)
            {
                context.setContextMenu(menu);

                return this;
            }
        }

        return this.subMouseClicked(context) ? this : null;
    }

    protected boolean subMouseClicked(UIContext context)
    {
        return false;
    }

    @Override
    public IUIElement mouseScrolled(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        IUIElement result = this.dispatch(context, (child) -> child.mouseScrolled(context), false);

        if (result != null)
        {
            return result;
        }

        return this.subMouseScrolled(context) ? this : null;
    }

    protected boolean subMouseScrolled(UIContext context)
    {
        return false;
    }

    /** A release reaches every enabled element (so drags end everywhere); the first taker is returned. */
    @Override
    public IUIElement mouseReleased(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        IUIElement result = this.dispatch(context, (child) -> child.mouseReleased(context), true);

        return this.subMouseReleased(context) && result == null ? this : result;
    }

    protected boolean subMouseReleased(UIContext context)
    {
        return false;
    }

    /**
     * Children first, then this element's keybinds (not while a text field has the focus; inside()
     * keybinds only with the mouse over the element), then subKeyPressed.
     */
    @Override
    public IUIElement keyPressed(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        IUIElement result = this.dispatch(context, (child) -> child.keyPressed(context), false);

        if (result != null)
        {
            return result;
        }

        if (this.keybinds != null && !context.isFocused() && this.keybinds.check(context, this.area.isInside(context)))
        {
            return this;
        }

        return this.subKeyPressed(context) ? this : null;
    }

    protected boolean subKeyPressed(UIContext context)
    {
        return false;
    }

    @Override
    public IUIElement textInput(UIContext context)
    {
        if (!this.isEnabled())
        {
            return null;
        }

        IUIElement result = this.dispatch(context, (child) -> child.textInput(context), false);

        if (result != null)
        {
            return result;
        }

        return this.subTextInput(context) ? this : null;
    }

    protected boolean subTextInput(UIContext context)
    {
        return false;
    }

    /* Drawing */

    /** Marks the tooltip under the mouse, then draws the visible children in order. */
    @Override
    public void render(UIContext context)
    {
        if (this.tooltip != null && this.area.isInside(context))
        {
            context.setTooltip(this);
        }

        for (IUIElement child : new ArrayList<>(this.children))
        {
            if (child.isVisible())
            {
                child.render(context);
            }
        }
    }
}
