/*
 * An overlay that starts hidden and that toggle() shows or hides. When drawn, it dims its area and
 * writes one line per keybind that reports itself active, giving the combo and label. The keybinds
 * are gathered by walking the element tree from the given root. The walk runs again on every
 * render, so the list follows the tree as it is at that moment.
 */
package braridor.bbs_mod.ui.framework.elements.input;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.keys.Keybind;

/**
 * The keybind viewer over the whole menu (F9): lists the keys of the menu's visible elements that
 * can fire now, each as its combo and label.
 */
public class UIKeybinds extends UIElement
{
    private final UIElement root;

    public UIKeybinds(UIElement root)
    {
        this.root = root;
        this.setVisible(false);
    }

    public void toggle()
    {
        this.setVisible(!this.isVisible());
    }

    @Override
    public void render(UIContext context)
    {
        this.preRender(context);
        super.render(context);
    }

    /** Dims the menu and writes one line per keybind, top left. */
    public void preRender(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        List<String> lines = new ArrayList<>();
        // Lines start 10 pixels below the top and move down by the font height plus 4 pixels each.
        int y = this.area.y + 10;

        this.collect(this.root, lines);
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xCC000000);

        for (String line : lines)
        {
            context.batcher.textShadow(line, this.area.x + 10, y);
            y += font.getHeight() + 4;
        }
    }

    private void collect(UIElement element, List<String> lines)
    {
        // The viewer itself is skipped, so if it sits under the root, neither its own keys nor its
        // children are listed.
        if (element == this)
        {
            return;
        }

        for (Keybind keybind : element.keys().keybinds)
        {
            if (keybind.isActive())
            {
                lines.add(keybind.getCombo().getKeyCombo() + " - " + keybind.getCombo().label.get());
            }
        }

        for (IUIElement child : element.getChildren())
        {
            // Only visible UIElement children are visited, so a hidden element hides the keys of
            // its whole subtree, and other IUIElement types are skipped. The root itself is always
            // collected, whatever its visibility.
            if (child instanceof UIElement ui && ui.isVisible())
            {
                this.collect(ui, lines);
            }
        }
    }
}
