/*
 * Draws a titled, collapsible group. An upper-cased label, a chevron and a one-pixel accent line
 * form a header SECTION_HEADER_H pixels tall, and child elements are drawn only while the group is
 * expanded. A click anywhere in the header strip flips collapsed.
 */
package com.norraria.bbstools.client.ui.theme;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

public class BBSToolsSection extends UIElement {

    private final String label;
    public boolean collapsed;
    public int accent = BBSToolsTheme.BORDER;

    public BBSToolsSection(String label) {
        this.label = label;
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        // Only clicks from area.y up to but not including area.y + SECTION_HEADER_H (14 px) toggle
        // the group, with any mouse button since mouseButton is not checked. Clicks further down
        // go to the superclass.
        if (context.mouseY >= this.area.y
            && context.mouseY < this.area.y + BBSToolsTheme.SECTION_HEADER_H
            && this.area.isInside(context.mouseX, context.mouseY)) {
            this.collapsed = !this.collapsed;
            return true;
        }
        return super.subMouseClicked(context);
    }

    @Override
    public void render(UIContext context) {
        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;

        String upper = this.label != null ? this.label.toUpperCase() : "";
        context.batcher.text(upper, x + 4, y + 3, BBSToolsTheme.TEXT_DIM);

        // The chevron is three stacked boxes. When collapsed it narrows to the right (6, 4 and 2
        // px tall) to point right; when expanded it narrows downward (7, 5 and 3 px wide) to point
        // down.
        int chevX = x + w - 8;
        int chevY = y + 5;
        int chev = BBSToolsTheme.TEXT_DIM;
        if (this.collapsed) {
            context.batcher.box(chevX, chevY, chevX + 1, chevY + 6, chev);
            context.batcher.box(chevX + 1, chevY + 1, chevX + 2, chevY + 5, chev);
            context.batcher.box(chevX + 2, chevY + 2, chevX + 3, chevY + 4, chev);
        } else {
            context.batcher.box(chevX - 3, chevY + 1, chevX + 4, chevY + 2, chev);
            context.batcher.box(chevX - 2, chevY + 2, chevX + 3, chevY + 3, chev);
            context.batcher.box(chevX - 1, chevY + 3, chevX + 2, chevY + 4, chev);
        }

        int underY = y + BBSToolsTheme.SECTION_HEADER_H - 1;
        context.batcher.box(x, underY, x + w, underY + 1, this.accent);

        // Only the drawing of children is skipped here; this class does not change the area's
        // height.
        if (!this.collapsed) {
            super.render(context);
        }
    }
}
