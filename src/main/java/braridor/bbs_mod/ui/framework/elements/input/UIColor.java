/*
 * A clickable colour swatch. A left click inside opens an overlay panel with a hex textbox filled
 * in from the current colour. Each edit that parses updates the colour through setColor and passes
 * it to the callback. Without withAlpha, setColor forces full alpha, so typed values and values
 * set by code both end up opaque.
 */
package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * A colour swatch: a click asks for the colour as hex text (RRGGBB, or AARRGGBB with alpha).
 */
public class UIColor extends UIElement
{
    private final Consumer<Integer> callback;
    private int color = 0xffffffff;
    private boolean alpha;

    public UIColor(Consumer<Integer> callback)
    {
        this.callback = callback;
        this.h(20);
    }

    public UIColor withAlpha()
    {
        this.alpha = true;

        return this;
    }

    public void setColor(int color)
    {
        // Without alpha, ORing in 0xff000000 sets the top byte to full alpha, so 0x336699 becomes
        // 0xff336699. With alpha the value is kept as given, so 0x00336699 stays fully
        // transparent.
        this.color = this.alpha ? color : 0xff000000 | color;
    }

    public int getColor()
    {
        return this.color;
    }

    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (context.mouseButton != 0 || !this.area.isInside(context))
        {
            return false;
        }

        UIOverlayPanel panel = new UIOverlayPanel(IKey.raw("Color"));
        UITextbox hex = new UITextbox(8, (text) ->
        {
            try
            {
                // The text is parsed as a long so that eight hex digits above 7FFFFFFF, such as
                // FF336699, still parse; the int cast keeps the low 32 bits. Unparseable text,
                // including an empty box, throws and is ignored, leaving both the colour and the
                // callback untouched.
                this.setColor((int) Long.parseLong(text, 16));
                this.callback.accept(this.color);
            }
            catch (NumberFormatException e)
            {}
        });

        // Without alpha, only the low 24 bits are shown, as six digits, so the forced alpha byte
        // never appears in the text.
        hex.setText(this.alpha ? String.format("%08X", this.color) : String.format("%06X", this.color & 0xffffff));
        hex.relative(panel.content).x(6).y(6).w(1F, -12).h(20);
        panel.content.add(hex);
        UIOverlay.addOverlay(context, panel, 160, 60);

        return true;
    }

    @Override
    public void render(UIContext context)
    {
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xff000000);
        context.batcher.box(this.area.x + 1, this.area.y + 1, this.area.ex() - 1, this.area.ey() - 1, this.color);

        super.render(context);
    }
}
