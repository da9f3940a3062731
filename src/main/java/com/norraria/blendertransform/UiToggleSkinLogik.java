package com.norraria.blendertransform;

import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;

/**
 * Helfer fuer {@code UiToggleSkinMixin}. Zeichnet {@code UIToggle} als
 * Schalter mit Label links und Schiebe-Track rechts.
 */
public final class UiToggleSkinLogik {

    private UiToggleSkinLogik() {}

    public static void ourSkin(UIToggle self, UIContext context) {
        boolean on = self.getValue();

        int x = self.area.x;
        int y = self.area.y;
        int w = self.area.w;
        int h = self.area.h;

        // Label on the left, vertically centred, off-white.
        try {
            // A null label draws an empty string instead of failing.
            String label = self.label == null ? "" : self.label.get();
            int fh = context.batcher.getFont().getHeight();
            // Integer division. For example, h 20 and fh 9 give ty = y + 5.
            int ty = y + (h - fh) / 2;
            context.batcher.text(label, x, ty, BBSToolsTheme.TEXT, false);
        } catch (Throwable ignored) {}

        // Switch-track dim. Right-anchored so all toggles in one column align.
        int trackW = 22;
        int trackH = 10;
        int tx2 = x + w;
        // The track is anchored to the area's right edge, so its position does not depend on the
        // label width.
        int tx1 = tx2 - trackW;
        int ty1 = y + (h - trackH) / 2;
        int ty2 = ty1 + trackH;

        boolean hover = self.area.isInside(context.mouseX, context.mouseY);

        // Fill: blue when on, dark when off. Border brighter on hover.
        int trackBg = on ? BBSToolsTheme.ACCENT_PRIMARY : BBSToolsTheme.BG_FIELD;
        // The border changes only while hovered. When on and hovered, it matches the fill colour.
        int border = hover
            ? (on ? BBSToolsTheme.ACCENT_PRIMARY : BBSToolsTheme.BORDER_HOVER)
            : BBSToolsTheme.BORDER;

        context.batcher.box(tx1, ty1, tx2, ty2, trackBg);
        context.batcher.outline(tx1, ty1, tx2, ty2, border);

        // Thumb sliding to the active side, white when on.
        int thumbInset = 1;
        // (22 / 2) - 2 = 9 px, so the thumb covers just under half the track.
        int thumbW = trackW / 2 - thumbInset * 2;
        // For example, with tx1 = 100 the thumb starts at x 101 when off and at x 112 (122 - 1 -
        // 9) when on.
        int thumbX = on ? tx2 - thumbInset - thumbW : tx1 + thumbInset;
        int thumbColor = on ? 0xFFFFFFFF : 0xFF8A9099;
        context.batcher.box(thumbX, ty1 + thumbInset, thumbX + thumbW, ty2 - thumbInset, thumbColor);
    }
}
