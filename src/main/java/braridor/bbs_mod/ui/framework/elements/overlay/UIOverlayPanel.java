package braridor.bbs_mod.ui.framework.elements.overlay;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;
import braridor.bbs_mod.ui.utils.icons.Icons;

import org.joml.Vector2i;

/**
 * A window shown by {@link UIOverlay}: a title bar with a close button over {@link #content}.
 * A resizable panel can be resized by dragging its bottom right corner (within its min/max size).
 */
public class UIOverlayPanel extends UIElement
{
    public static final int TITLE_HEIGHT = 20;
    private static final int GRIP = 8;

    public final UILabel title;
    /** The title bar's buttons (the close button). */
    public final UIElement icons = new UIElement();
    public final UIElement content = new UIElement();

    private boolean resizable;
    private boolean resizing;
    /** Where the panel opens, in pixels from the screen's top left corner; null opens it centred. */
    Vector2i initialOffset;

    public UIOverlayPanel(IKey title)
    {
        this.title = new UILabel(title);
        this.title.color(0xffe0e0e0, false);

        UIIcon close = new UIIcon(Icons.REMOVE, (b) -> this.close());

        this.title.relative(this).x(6).w(1F, -30).h(TITLE_HEIGHT);
        this.icons.relative(this).x(1F, -TITLE_HEIGHT).w(TITLE_HEIGHT).h(TITLE_HEIGHT);
        close.relative(this.icons).wh(TITLE_HEIGHT, TITLE_HEIGHT);
        this.content.relative(this).y(TITLE_HEIGHT).w(1F).h(1F, -TITLE_HEIGHT);

        this.icons.add(close);
        this.add(this.content, this.title, this.icons);
    }

    public UIOverlayPanel resizable()
    {
        this.resizable = true;

        return this;
    }

    /** Opens the panel x, y pixels in from the screen's left and top edges instead of centred. */
    public void setInitialOffset(int x, int y)
    {
        this.initialOffset = new Vector2i(x, y);
    }

    public boolean isResizable()
    {
        return this.resizable;
    }

    /** Closes the panel together with its overlay. */
    public void close()
    {
        UIElement parent = this.getParent();
        UIContext context = this.getContext();

        /* A text field of a closed panel must not keep the keys */
        if (context != null && context.getFocused() instanceof UIElement focused)
        {
            for (UIElement element = focused; element != null; element = element.getParent())
            {
                if (element == this)
                {
                    context.unfocus();

                    break;
                }
            }
        }

        if (parent instanceof UIOverlay)
        {
            parent.removeFromParent();
        }

        this.removeFromParent();
    }

    private boolean onGrip(UIContext context)
    {
        return this.resizable && context.mouseX >= this.area.ex() - GRIP && context.mouseX < this.area.ex()
            && context.mouseY >= this.area.ey() - GRIP && context.mouseY < this.area.ey();
    }

    /** Clicks inside the window stay with it (an empty spot does nothing). */
    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (context.mouseButton == 0 && this.onGrip(context))
        {
            /* From now on the top left corner stays where it is */
            this.xy(this.area.x, this.area.y).anchor(0F);
            this.resizing = true;

            return true;
        }

        return this.area.isInside(context);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        if (this.resizing)
        {
            this.resizing = false;
            UIOverlay.rememberSize(this);

            return true;
        }

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        if (this.resizing)
        {
            this.wh(Math.max(TITLE_HEIGHT, context.mouseX - this.area.x), Math.max(TITLE_HEIGHT + GRIP, context.mouseY - this.area.y));

            UIElement parent = this.getParent();

            (parent == null ? this : parent).resize();
        }

        int x = this.area.x;
        int y = this.area.y;

        context.batcher.box(x, y, this.area.ex(), this.area.ey(), 0xff1f1f1f);
        context.batcher.box(x, y, this.area.ex(), y + TITLE_HEIGHT, 0xff2b2b2b);
        context.batcher.outline(x, y, this.area.ex(), this.area.ey(), 0xff3d3d3d);

        super.render(context);

        if (this.resizable)
        {
            context.batcher.box(this.area.ex() - GRIP + 2, this.area.ey() - 2, this.area.ex() - 2, this.area.ey() - 1, 0xff616161);
            context.batcher.box(this.area.ex() - 2, this.area.ey() - GRIP + 2, this.area.ex() - 1, this.area.ey() - 1, 0xff616161);
        }
    }
}
