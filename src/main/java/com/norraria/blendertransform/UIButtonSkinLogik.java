package com.norraria.blendertransform;

import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;

/**
 * BBS-Skin auf {@code UIButton.renderSkin}.
 *
 * <p>Zeichnet den Button-Hintergrund (Hover heller) + den zentrierten, ggf.
 * eingekuerzten Label-Text. Diese Skin rendert nur den reinen Text-Label.
 */
public final class UIButtonSkinLogik {

    private UIButtonSkinLogik() {}

    public static void zeichneSkin(UIButton self, UIContext context) {
        int x = self.area.x;
        int y = self.area.y;
        int x2 = x + self.area.w;
        int y2 = y + self.area.h;
        boolean hover = self.area.isInside(context.mouseX, context.mouseY);

        // 1) Button-Hintergrund + Rand (nur wenn self.background) — heller bei Hover.
        int bg;
        int border;
        if (self.custom && self.background) {
            // A custom color with zero alpha is made opaque. For example, 0x00336699 becomes
            // 0xFF336699.
            int voll = (self.customColor >>> 24) == 0 ? (self.customColor | 0xFF000000) : self.customColor;
            // Hover moves each channel 18% of the way toward 255.
            bg = hover ? brighten(voll, 0.18F) : voll;
            border = voll;
        } else if (self.background) {
            bg = hover ? BBSToolsTheme.BG_HOVER : BBSToolsTheme.BG_ELEVATED;    // #212428 → hover #2E333A
            border = hover ? BBSToolsTheme.BORDER_HOVER : BBSToolsTheme.BORDER; // #2E3137 → hover #7AA7E0
        } else {
            // These values are never drawn, because drawing is skipped when background is off.
            bg = 0;
            border = 0;
        }
        if (self.background) {
            context.batcher.box(x, y, x2, y2, bg);
            context.batcher.outline(x, y, x2, y2, border);
        }

        // 2) Label-Text: zentriert + ggf. auf Breite gekuerzt; Default 0xFFE2E5EA.
        // try/catch: label.get() darf den Frame nicht crashen.
        try
        {
            String label = self.label == null ? "" : self.label.get();
            // Reserves 4 px of the button width for the label.
            label = context.batcher.getFont().limitToWidth(label, self.area.w - 4);
            if (!label.isEmpty())
            {
                int tw = context.batcher.getFont().getWidth(label);
                int fh = context.batcher.getFont().getHeight();
                // Integer division puts an odd leftover pixel to the right of the text.
                int tx = x + (self.area.w - tw) / 2;
                int ty = y + (self.area.h - fh) / 2;
                // A textColor of 0 selects the default, so 0 itself cannot be used as a text
                // color.
                int textC = self.textColor != 0 ? self.textColor : BBSToolsTheme.TEXT;
                context.batcher.text(label, tx, ty, textC, self.textShadow);
            }
        }
        catch (Throwable ignore) {}
    }

    /** ARGB heller mischen (je Kanal partielle Mischung Richtung 255). */
    private static int brighten(int argb, float amt) {
        // Alpha passes through unchanged.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // For example, channel 100 with amt 0.18 gives 100 + 155 × 0.18 = 127.9, which rounds to
        // 128.
        r = Math.min(255, Math.round(r + (255 - r) * amt));
        g = Math.min(255, Math.round(g + (255 - g) * amt));
        b = Math.min(255, Math.round(b + (255 - b) * amt));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
