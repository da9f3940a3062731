package braridor.bbs_mod.ui.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.IFocusedUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.keys.KeyAction;

/**
 * The state one menu shares with its elements: the batcher, the mouse and the current input
 * event, the focused text field, the open context menu, the tooltip and the notifications.
 *
 * Coordinates: elements inside a scroll view live in scrolled ("local") coordinates. While such a
 * view draws or handles input it shifts mouseX/mouseY into its local space; globalX/globalY turn a
 * local coordinate back into a screen one.
 */
public class UIContext
{
    /** How long a notification stays, in milliseconds. */
    public static final long NOTIFICATION_TIME = 4000L;

    public final UIBaseMenu menu;
    public Batcher2D batcher;

    public int mouseX;
    public int mouseY;
    public int mouseButton;
    public double mouseWheel;

    private int keyCode;
    private KeyAction keyAction = KeyAction.RELEASED;
    private char inputCharacter;
    private float transition;

    private int shiftX;
    private int shiftY;

    private IFocusedUIElement activeElement;
    public UIContextMenu contextMenu;
    private UIElement tooltip;

    public final List<Notification> notifications = new ArrayList<>();

    public UIContext(UIBaseMenu menu)
    {
        this.menu = menu;
        this.batcher = new Batcher2D(null);
    }

    /* Mouse and keys */

    public int mouseX()
    {
        return this.mouseX;
    }

    public int mouseY()
    {
        return this.mouseY;
    }

    public void setMouse(int x, int y)
    {
        this.mouseX = x;
        this.mouseY = y;
    }

    public void setMouse(int x, int y, int button)
    {
        this.setMouse(x, y);
        this.mouseButton = button;
    }

    public void setMouseWheel(int x, int y, double wheel)
    {
        this.setMouse(x, y);
        this.mouseWheel = wheel;
    }

    public void setKey(int keyCode, KeyAction action)
    {
        this.keyCode = keyCode;
        this.keyAction = action;
    }

    public void setInputCharacter(char character)
    {
        this.inputCharacter = character;
    }

    public int getKeyCode()
    {
        return this.keyCode;
    }

    public KeyAction getKeyAction()
    {
        return this.keyAction;
    }

    public char getInputCharacter()
    {
        return this.inputCharacter;
    }

    /** True when the current key event presses (or repeats) the key. */
    public boolean isPressed(int key)
    {
        return this.keyCode == key && this.keyAction != KeyAction.RELEASED;
    }

    /** The partial tick of the frame being drawn (0..1). */
    public float getTransition()
    {
        return this.transition;
    }

    public void setTransition(float transition)
    {
        this.transition = transition;
    }

    /* Local and global coordinates */

    /** Moves into a scrolled space: local = global + (x, y). */
    public void shift(int x, int y)
    {
        this.shiftX += x;
        this.shiftY += y;
        this.mouseX += x;
        this.mouseY += y;
    }

    public void unshift(int x, int y)
    {
        this.shift(-x, -y);
    }

    public int globalX(int x)
    {
        return x - this.shiftX;
    }

    public int globalY(int y)
    {
        return y - this.shiftY;
    }

    /* Focus */

    /** Gives the keyboard focus to the element (the previous one loses it). */
    public void focus(IFocusedUIElement element)
    {
        if (this.activeElement == element)
        {
            return;
        }

        IFocusedUIElement old = this.activeElement;

        this.activeElement = element;

        if (old != null)
        {
            old.unfocus(this);
        }

        if (element != null)
        {
            element.focus(this);
        }
    }

    public void unfocus()
    {
        this.focus(null);
    }

    public boolean isFocused()
    {
        return this.activeElement != null;
    }

    public IFocusedUIElement getFocused()
    {
        return this.activeElement;
    }

    /* Context menus */

    /** Shows the menu at the mouse, closing any open one. Empty menus are not shown. */
    public void setContextMenu(UIContextMenu menu)
    {
        this.closeContextMenu();

        if (menu == null || menu.isEmpty())
        {
            return;
        }

        this.contextMenu = menu;
        this.menu.overlay.add(menu);
        menu.setMouse(this);
        menu.resize();
    }

    /** Builds a menu from the filler and shows it at the mouse in place of any open one. */
    public void replaceContextMenu(Consumer<ContextMenuManager> consumer)
    {
        ContextMenuManager manager = new ContextMenuManager();

        consumer.accept(manager);
        this.setContextMenu(manager.create());
    }

    public void replaceContextMenu(UIContextMenu menu)
    {
        this.setContextMenu(menu);
    }

    public void closeContextMenu()
    {
        if (this.contextMenu != null)
        {
            UIContextMenu menu = this.contextMenu;

            this.contextMenu = null;

            if (this.activeElement instanceof UIElement element && isInside(menu, element))
            {
                this.unfocus();
            }

            menu.removeFromParent();
        }
    }

    private static boolean isInside(UIElement ancestor, UIElement element)
    {
        for (UIElement e = element; e != null; e = e.getParent())
        {
            if (e == ancestor)
            {
                return true;
            }
        }

        return false;
    }

    /* Tooltip */

    public void setTooltip(UIElement element)
    {
        this.tooltip = element;
    }

    public UIElement getTooltip()
    {
        return this.tooltip;
    }

    /* Notifications */

    public void notifyInfo(IKey message)
    {
        this.notify(message, Notification.INFO);
    }

    public void notifySuccess(IKey message)
    {
        this.notify(message, Notification.SUCCESS);
    }

    public void notifyError(IKey message)
    {
        this.notify(message, Notification.ERROR);
    }

    public void notify(IKey message, int color)
    {
        this.notifications.add(new Notification(message, color, System.currentTimeMillis()));
    }

    /** Drops the notifications older than {@link #NOTIFICATION_TIME}. */
    public void expireNotifications(long now)
    {
        this.notifications.removeIf((n) -> now - n.time() > NOTIFICATION_TIME);
    }

    /** One toast: text, accent colour and when it was posted. */
    public record Notification(IKey message, int color, long time)
    {
        public static final int INFO = 0xff3b82c4;
        public static final int SUCCESS = 0xff3fa34d;
        public static final int ERROR = 0xffd04545;
    }
}
