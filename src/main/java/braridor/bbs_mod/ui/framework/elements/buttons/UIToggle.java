/*
 * Draws a 14-pixel-tall labelled switch: the label on the left and a 16 by 8 track at the right
 * edge, with a square knob. The knob sits at the left end when the value is off and at the right
 * end when it is on. Since click flips the value before the callback runs, the callback sees the
 * new state through getValue.
 */
package braridor.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * A labelled on/off switch. A click flips the value and then calls the callback.
 */
public class UIToggle extends UIClickable<UIToggle>
{
    public IKey label;

    private boolean value;

    public UIToggle(IKey label, Consumer<UIToggle> callback)
    {
        super(callback);

        this.label = label;
        this.h(14);
    }

    public boolean getValue()
    {
        return this.value;
    }

    /** Sets the value without calling the callback. */
    public void setValue(boolean value)
    {
        this.value = value;
    }

    @Override
    protected UIToggle get()
    {
        return this;
    }

    @Override
    protected void click(int mouseButton)
    {
        // The value must flip before super.click so the callback reads the updated state.
        // clickItself goes through here too.
        this.value = !this.value;

        super.click(mouseButton);
    }

    @Override
    protected void renderSkin(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        int x = this.area.x;
        int w = 16;
        int h = 8;
        // The track ends 2 pixels inside the right edge; for example, an area at x 0 with w 100
        // gives ex 100, sx 82 and a track from 82 to 98.
        int sx = this.area.ex() - w - 2;
        int sy = this.area.my() - h / 2;

        // The label's width leaves w + 8 = 24 pixels for the track and its gaps. The label
        // brightens to white on hover.
        context.batcher.text(font.limitToWidth(this.label == null ? "" : this.label.get(), this.area.w - w - 8), x, this.area.my(font.getHeight()), this.hover ? 0xffffffff : 0xffe0e0e0);
        context.batcher.box(sx, sy, sx + w, sy + h, this.value ? 0xff3fa34d : 0xff3d3d3d);

        // The knob is h pixels square; in the example above it spans 90 to 98 when on and 82 to 90
        // when off.
        int knob = this.value ? sx + w - h : sx;

        context.batcher.box(knob, sy, knob + h, sy + h, 0xffe0e0e0);
    }
}
