/*
 * Draws a 20-pixel-tall push button: an optional filled box with a hover tint and outline, then
 * the label trimmed to fit. The click handling comes from UIClickable, which hands this button to
 * the callback through get.
 */
package braridor.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * A push button with a text label.
 */
public class UIButton extends UIClickable<UIButton>
{
    public IKey label;
    /** Uses customColor as the background instead of the default. */
    public boolean custom;
    public int customColor;
    public boolean background = true;
    public int textColor = 0xffffffff;
    public boolean textShadow = true;

    public UIButton(IKey label, Consumer<UIButton> callback)
    {
        super(callback);

        this.label = label;
        this.h(20);
    }

    /** Background color (ARGB). */
    public UIButton color(int color)
    {
        this.custom = true;
        this.customColor = color;

        return this;
    }

    @Override
    protected UIButton get()
    {
        return this;
    }

    @Override
    protected void renderSkin(UIContext context)
    {
        int x = this.area.x;
        int y = this.area.y;

        if (this.background)
        {
            // OR-ing in 0xff000000 forces full opacity, so both color(0x3366aa) and
            // color(0x803366aa) draw as the same opaque fill.
            int color = this.custom ? this.customColor | 0xff000000 : 0xff2f2f2f;

            context.batcher.box(x, y, this.area.ex(), this.area.ey(), color);

            if (this.hover)
            {
                // This translucent white is drawn after the fill so it lightens whatever
                // background colour is in use.
                context.batcher.box(x, y, this.area.ex(), this.area.ey(), 0x22ffffff);
            }

            // The outline turns blue on hover and stays dark grey otherwise.
            context.batcher.outline(x, y, this.area.ex(), this.area.ey(), this.hover ? 0xff7aa7e0 : 0xff3d3d3d);
        }

        FontRenderer font = context.batcher.getFont();
        // The label is limited to 4 pixels less than the button width. A null label draws as empty
        // text instead of failing.
        String text = font.limitToWidth(this.label == null ? "" : this.label.get(), this.area.w - 4);

        // The text is placed from the area's mx and my, given the measured width and height of the
        // trimmed string.
        context.batcher.text(text, this.area.mx(font.getWidth(text)), this.area.my(font.getHeight()), this.textColor, this.textShadow);
    }
}
