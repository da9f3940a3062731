/*
 * Draws a title band and a thin divider line, with the fields column placed below them. The
 * section is a stretched vertical column with no padding whose only child is fields, so its height
 * comes from the fields plus the title margin.
 */
package braridor.bbs_mod.ui.framework.elements;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * A titled group: a header line, then {@link #fields} (a column) below it. The section is as tall
 * as its content.
 */
public class UISection extends UIElement
{
    public static final int TITLE_HEIGHT = 16;

    public final IKey title;
    public final UIElement fields = new UIElement();

    public UISection(IKey title)
    {
        this.title = title;

        // Fields inside the section sit 4 pixels apart, stacked vertically and stretched to the
        // section's width.
        this.fields.column(4).vertical().stretch();
        this.column(0).vertical().stretch().padding(0);
        // This margin leaves the top TITLE_HEIGHT pixels free for the text and line drawn in
        // render, so the two stay in step through the shared constant.
        this.fields.marginTop(TITLE_HEIGHT);
        this.add(this.fields);
    }

    @Override
    public void render(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();

        // This centres the title in the 16-pixel band; for example, a 9-pixel font gives an offset
        // of (16 - 9) / 2 = 3 by integer division.
        context.batcher.text(this.title.get(), this.area.x, this.area.y + (TITLE_HEIGHT - font.getHeight()) / 2, 0xffe0e0e0);
        // The divider is one pixel tall, from y + 13 to y + 14, just above where the fields begin.
        context.batcher.box(this.area.x, this.area.y + TITLE_HEIGHT - 3, this.area.ex(), this.area.y + TITLE_HEIGHT - 2, 0xff2b2b2b);

        super.render(context);
    }
}
