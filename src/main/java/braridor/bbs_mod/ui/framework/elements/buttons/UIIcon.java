/*
 * Draws an icon button that tints its icon by state: pressed, hovered or idle. UIClickable decides
 * whether a click fires. This class records that result and keeps it until the next release.
 */
package braridor.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.icons.Icon;

/**
 * A square button showing an icon; 20 x 20 unless sized otherwise.
 */
public class UIIcon extends UIClickable<UIIcon>
{
    public Icon icon;
    public int iconColor = 0xffffffff;
    public int hoverColor = 0xffaaaaaa;
    /** Tint while the left button is held down on the icon. */
    public int activeColor = 0xff888888;

    private boolean pressed;

    public UIIcon(Icon icon, Consumer<UIIcon> callback)
    {
        super(callback);

        this.icon = icon;
        this.wh(20, 20);
    }

    @Override
    protected UIIcon get()
    {
        return this;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        boolean clicked = super.subMouseClicked(context);

        // The flag is set only when the click took effect, so a right click or a click outside the
        // icon clears it instead.
        this.pressed = clicked;

        return clicked;
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        // A release is dispatched to every enabled element, so the pressed state clears even when
        // the mouse is released elsewhere. Returning false leaves the release unclaimed.
        this.pressed = false;

        return false;
    }

    @Override
    protected void renderSkin(UIContext context)
    {
        // Pressed takes priority over hover, and hover takes priority over the idle colour.
        int color = this.pressed ? this.activeColor : this.hover ? this.hoverColor : this.iconColor;

        if (this.hover)
        {
            // A faint white box marks the hovered square behind the icon.
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0x22ffffff);
        }

        context.batcher.icon(this.icon, color, this.area.mx(), this.area.my(), 0.5F, 0.5F);
    }
}
