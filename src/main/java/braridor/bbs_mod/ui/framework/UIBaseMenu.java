package braridor.bbs_mod.ui.framework;

import java.util.List;

import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybinds;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.TextHelfer;
import braridor.bbs_mod.ui.utils.keys.KeyAction;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * A full-screen editor menu: a root element holding {@link #main} (the menu's content) and, above
 * it, {@link #overlay} (overlays and context menus). It turns the host's input into context events
 * and draws the tree, the tooltip and the notifications.
 */
public class UIBaseMenu
{
    private final UIRootElement root;
    public final UIElement main;
    public final UIElement overlay;
    /** The keybind viewer, shown over everything with F9. */
    public final UIKeybinds keybinds;
    public final UIContext context;

    public int width;
    public int height;

    public UIBaseMenu()
    {
        this.context = new UIContext(this);
        this.root = new UIRootElement(this.context);
        this.main = new UIElement();
        this.overlay = new UIElement();
        this.keybinds = new UIKeybinds(this.root);

        this.main.full(this.root);
        this.overlay.full(this.root);
        this.keybinds.full(this.root);
        this.root.add(this.main, this.overlay, this.keybinds);
        this.root.keys().register(Keys.KEYBINDS, this.keybinds::toggle);
    }

    public UIRootElement getRoot()
    {
        return this.root;
    }

    /** Lays the menu out for a screen of width x height GUI pixels. */
    public void resize(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.root.set(0, 0, width, height);
        this.root.resize();
    }

    /** The menu was shown. */
    public void onOpen()
    {}

    /** The menu was closed. */
    public void onClose()
    {
        this.context.closeContextMenu();
        this.context.unfocus();
    }

    /** Once per client tick. */
    public void update()
    {}

    /* Input */

    /** A click at GUI position x, y. A click outside an open context menu only closes it. */
    public boolean mouseClicked(int x, int y, int button)
    {
        this.context.setMouse(x, y, button);

        if (this.context.contextMenu != null && !this.context.contextMenu.area.isInside(x, y))
        {
            this.context.closeContextMenu();

            return true;
        }

        IUIElement handled = this.root.mouseClicked(this.context);

        // A click anywhere but on the focused text field takes its focus away.
        if (this.context.isFocused() && handled != this.context.getFocused())
        {
            this.context.unfocus();
        }

        return handled != null;
    }

    public boolean mouseReleased(int x, int y, int button)
    {
        this.context.setMouse(x, y, button);

        return this.root.mouseReleased(this.context) != null;
    }

    /** The wheel at GUI position x, y; positive scrolls up. */
    public boolean mouseScrolled(int x, int y, double wheel)
    {
        this.context.setMouseWheel(x, y, wheel);

        return this.root.mouseScrolled(this.context) != null;
    }

    /**
     * A key event. Escape first closes an open context menu, then drops the focus of a text field
     * the tree did not use it for; anything else goes through the tree (overlays first).
     *
     * @return false when nobody took the key (Escape then closes the screen)
     */
    public boolean handleKey(int keyCode, KeyAction action)
    {
        this.context.setKey(keyCode, action);

        boolean escape = keyCode == GLFW.GLFW_KEY_ESCAPE && action == KeyAction.PRESSED;

        if (escape && this.context.contextMenu != null)
        {
            this.context.closeContextMenu();

            return true;
        }

        if (this.root.keyPressed(this.context) != null)
        {
            return true;
        }

        if (escape && this.context.isFocused())
        {
            this.context.unfocus();

            return true;
        }

        return false;
    }

    /** A typed character, for the focused text field. */
    public boolean handleTextInput(char character)
    {
        this.context.setInputCharacter(character);

        return this.root.textInput(this.context) != null;
    }

    /* Drawing */

    /** Draws the tree, then the tooltip and notifications on top. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float transition)
    {
        Batcher2D batcher = this.context.batcher;

        batcher.setContext(graphics);
        this.context.setMouse(mouseX, mouseY);
        this.context.setTransition(transition);
        this.context.setTooltip(null);

        this.root.render(this.context);
        this.renderTooltip();
        this.renderNotifications();
    }

    private void renderTooltip()
    {
        UIElement element = this.context.getTooltip();

        if (element == null || element.getTooltip() == null)
        {
            return;
        }

        String text = element.getTooltip().get();

        if (text.isEmpty())
        {
            return;
        }

        FontRenderer font = this.context.batcher.getFont();
        List<String> lines = font.wrap(text, 200);
        int w = 0;

        for (String line : lines)
        {
            w = Math.max(w, font.getWidth(line));
        }

        int h = lines.size() * (font.getHeight() + 3);
        int x = Math.max(4, Math.min(this.context.mouseX + 10, this.width - w - 8));
        int y = Math.max(4, Math.min(this.context.mouseY + 12, this.height - h - 8));

        this.context.batcher.box(x - 4, y - 4, x + w + 4, y + h + 1, 0xee1d1d1d);
        TextHelfer.wallText(this.context.batcher, text, x, y, 0xffffffff, 200, font.getHeight() + 3, 0F, 0F, false);
    }

    private void renderNotifications()
    {
        this.context.expireNotifications(System.currentTimeMillis());

        FontRenderer font = this.context.batcher.getFont();
        int y = 8;

        for (UIContext.Notification notification : this.context.notifications)
        {
            String text = notification.message().get();
            int w = font.getWidth(text);
            int x = this.width - w - 14;

            this.context.batcher.box(x - 6, y - 5, x + w + 6, y + font.getHeight() + 5, 0xee1d1d1d);
            this.context.batcher.box(x - 6, y - 5, x - 4, y + font.getHeight() + 5, notification.color());
            this.context.batcher.text(text, x, y, 0xffffffff);
            y += font.getHeight() + 14;
        }
    }

    /** The root of a menu's tree; elements find their context through it. */
    public static class UIRootElement extends UIElement
    {
        private final UIContext context;

        public UIRootElement(UIContext context)
        {
            this.context = context;
        }

        @Override
        public UIContext getContext()
        {
            return this.context;
        }
    }
}
