/*
 * Draws a clickable, labelled rectangle whose colours come from BBSToolsTheme and depend on its
 * variant, its hover state and its enabled flag. The setters return this so construction can be
 * chained, as the settings overlay does. A left click inside the area runs the stored Runnable and
 * consumes the event; other clicks go on to the parent class.
 */
package com.norraria.bbstools.client.ui.theme;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

public class BBSToolsButton extends UIElement {

    public enum Variant {
        PRIMARY,
        SECONDARY,
        DESTRUCTIVE
    }

    /**
     * The label(String) setter turns null into an empty string, but the constructor stores its
     * argument as given, so render still checks for null.
     */
    private volatile String label;
    /**
     * Stays SECONDARY unless variant, primary or destructive is called.
     */
    private Variant variant = Variant.SECONDARY;
    private Runnable onClick;
    /**
     * When false, clicks are ignored, hover is never shown, and render forces the panel background
     * and the plain border.
     */
    private boolean enabled = true;

    public BBSToolsButton(String label) {
        this.label = label;
    }

    public BBSToolsButton variant(Variant v) {
        this.variant = v;
        return this;
    }

    public BBSToolsButton label(String newLabel) {
        this.label = newLabel != null ? newLabel : "";
        return this;
    }

    public String label() {
        return this.label;
    }

    public BBSToolsButton primary() {
        return variant(Variant.PRIMARY);
    }

    public BBSToolsButton destructive() {
        return variant(Variant.DESTRUCTIVE);
    }

    public BBSToolsButton onClick(Runnable r) {
        this.onClick = r;
        return this;
    }

    public BBSToolsButton enabled(boolean e) {
        this.enabled = e;
        return this;
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        // All four checks must pass: the button is enabled, the pointer is inside, the button
        // pressed is the left one (0), and a handler is set. Otherwise the click goes to the
        // superclass without being consumed.
        if (this.enabled && this.area.isInside(context.mouseX, context.mouseY) && context.mouseButton == 0 && this.onClick != null) {
            this.onClick.run();
            return true;
        }
        return super.subMouseClicked(context);
    }

    @Override
    public void render(UIContext context) {
        int x = this.area.x;
        int y = this.area.y;
        int x2 = x + this.area.w;
        int y2 = y + this.area.h;

        // Hover is never true on a disabled button, so the variant colours below take their idle
        // values in that case.
        boolean hover = this.enabled && this.area.isInside(context.mouseX, context.mouseY);

        int bg;
        int border;
        // PRIMARY and DESTRUCTIVE overwrite this value below, so the faint disabled colour only
        // survives on SECONDARY buttons.
        int textColor = this.enabled ? BBSToolsTheme.TEXT : BBSToolsTheme.TEXT_FAINT;

        switch (this.variant) {
            case PRIMARY:
                bg = hover ? brighten(BBSToolsTheme.ACCENT_PRIMARY, 0.15F) : BBSToolsTheme.ACCENT_PRIMARY;
                border = BBSToolsTheme.ACCENT_PRIMARY;
                textColor = 0xFFFFFFFF;
                break;
            case DESTRUCTIVE:
                // A destructive button looks neutral at rest, with the field background and
                // accent-coloured text. On hover it switches to a brightened accent fill with
                // white text.
                bg = hover ? brighten(BBSToolsTheme.ACCENT_DESTRUCTIVE, 0.15F) : BBSToolsTheme.BG_FIELD;
                border = hover ? BBSToolsTheme.ACCENT_DESTRUCTIVE : BBSToolsTheme.BORDER;
                textColor = hover ? 0xFFFFFFFF : BBSToolsTheme.ACCENT_DESTRUCTIVE;
                break;
            case SECONDARY:
            default:
                bg = hover ? BBSToolsTheme.BG_HOVER : BBSToolsTheme.BG_ELEVATED;
                border = hover ? BBSToolsTheme.BORDER_HOVER : BBSToolsTheme.BORDER;
                break;
        }

        // Runs after the switch so that a disabled button of any variant gets the same flat
        // background and border, whatever the switch chose.
        if (!this.enabled) {
            bg = BBSToolsTheme.BG_PANEL;
            border = BBSToolsTheme.BORDER;
        }

        context.batcher.box(x, y, x2, y2, bg);
        context.batcher.outline(x, y, x2, y2, border);

        if (this.label != null && !this.label.isEmpty()) {
            int tw = context.batcher.getFont().getWidth(this.label);
            // Centres the label: a 110 px wide button with 60 px of text gives tx = x + 25. ty
            // assumes glyphs 8 px tall, so on an 18 px button the text sits 5 px down.
            int tx = x + (this.area.w - tw) / 2;
            int ty = y + (this.area.h - 8) / 2;
            context.batcher.text(this.label, tx, ty, textColor);
        }

        super.render(context);
    }

    /**
     * Moves each colour channel the given fraction of the way toward 255 and keeps alpha. At 0.15,
     * a channel of 100 becomes round(100 + 155 * 0.15) = round(123.25) = 123.
     */
    private static int brighten(int argb, float amt) {
        // The unsigned shift keeps alpha positive, and the masks on the other shifts drop the sign
        // bits that an arithmetic shift brings in.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8)  & 0xFF;
        int b = (argb)       & 0xFF;
        r = Math.min(255, Math.round(r + (255 - r) * amt));
        g = Math.min(255, Math.round(g + (255 - g) * amt));
        b = Math.min(255, Math.round(b + (255 - b) * amt));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
