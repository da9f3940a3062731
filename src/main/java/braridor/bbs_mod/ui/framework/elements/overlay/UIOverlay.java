package braridor.bbs_mod.ui.framework.elements.overlay;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import org.joml.Vector2i;

import org.lwjgl.glfw.GLFW;

/**
 * A modal layer over the whole menu that holds one {@link UIOverlayPanel}, centred. It dims what
 * is below and takes every click and wheel turn; a click beside the panel or Escape closes it.
 */
public class UIOverlay extends UIElement
{
    /** Sizes the user gave resizable panels, by panel class name; reused when one opens again. */
    private static final Map<String, Vector2i> sizes = new HashMap<>();

    /** Opens the panel at half the screen's width and height. */
    public static UIOverlay addOverlay(UIContext context, UIOverlayPanel panel)
    {
        panel.xy(0.5F, 0.5F).wh(0.5F, 0.5F).anchor(0.5F);

        return open(context, panel);
    }

    /** Opens the panel w x h pixels large. */
    public static UIOverlay addOverlay(UIContext context, UIOverlayPanel panel, int w, int h)
    {
        panel.xy(0.5F, 0.5F).wh(w, h).anchor(0.5F);

        return open(context, panel);
    }

    /** Opens the panel w pixels wide and h of the screen's height tall. */
    public static UIOverlay addOverlay(UIContext context, UIOverlayPanel panel, int w, float h)
    {
        panel.xy(0.5F, 0.5F).w(w).h(h).anchor(0.5F);

        return open(context, panel);
    }

    private static UIOverlay open(UIContext context, UIOverlayPanel panel)
    {
        UIOverlay overlay = new UIOverlay();

        setupPanel(context, overlay, panel);

        return overlay;
    }

    /** Puts the panel (at its remembered size, if any) into the overlay and shows the overlay. */
    public static void setupPanel(UIContext context, UIOverlay overlay, UIOverlayPanel panel)
    {
        Vector2i size = panel.isResizable() ? sizes.get(panel.getClass().getSimpleName()) : null;

        if (size != null)
        {
            panel.wh(size.x, size.y);
        }

        if (panel.initialOffset != null)
        {
            panel.xy(panel.initialOffset.x, panel.initialOffset.y).anchor(0F);
        }

        context.closeContextMenu();
        overlay.full(context.menu.overlay);
        overlay.add(panel);
        context.menu.overlay.add(overlay);
        overlay.resize();
    }

    /** Remembers the size the user gave a resizable panel. */
    static void rememberSize(UIOverlayPanel panel)
    {
        sizes.put(panel.getClass().getSimpleName(), new Vector2i(panel.area.w, panel.area.h));
    }

    /** The panel, or null once it was removed. */
    public UIOverlayPanel getPanel()
    {
        for (IUIElement child : this.getChildren())
        {
            if (child instanceof UIOverlayPanel panel)
            {
                return panel;
            }
        }

        return null;
    }

    private void closePanel()
    {
        UIOverlayPanel panel = this.getPanel();

        if (panel != null)
        {
            panel.close();
        }
        else
        {
            this.removeFromParent();
        }
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        UIOverlayPanel panel = this.getPanel();

        if (panel == null || !panel.area.isInside(context))
        {
            this.closePanel();
        }

        return true;
    }

    @Override
    protected boolean subMouseScrolled(UIContext context)
    {
        return true;
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (context.isPressed(GLFW.GLFW_KEY_ESCAPE))
        {
            this.closePanel();

            return true;
        }

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        /* What is under the overlay cannot be hovered */
        context.setTooltip(null);
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0x66000000);

        super.render(context);
    }
}
