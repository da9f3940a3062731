package com.norraria.blendertransform;

import com.norraria.bbstools.client.perf.UIReplayCrowdModeState;

import java.util.Map;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * Java-Logik-Helfer fuer {@code UiReplayListCrowdModeMixin}.
 *
 * <p>Im Crowd-Modus werden Replay-Zeilen nach Typ zusammengefasst und statt der
 * einzelnen Zeilen als Uebersicht gezeichnet.</p>
 */
public final class UiReplayListCrowdModeLogik {

    private UiReplayListCrowdModeLogik() {}

    public static void crowdModeBeginFrame() {
        // Only starts a frame while crowd mode is on, matching the checks in the other two
        // methods.
        if (UIReplayCrowdModeState.isEnabled()) {
            UIReplayCrowdModeState.beginFrame();
        }
    }

    /**
     * Zaehlt die Replay-Zeile unter ihrem Typnamen mit. Liefert
     * {@code true}, wenn die Zeile aggregiert wurde.
     */
    public static boolean crowdModeAggregateRow(Replay element) {
        if (!UIReplayCrowdModeState.isEnabled()) return false;
        if (element == null) return false;

        try {
            String typeName = null;
            try {
                Form form = element.form.get();
                if (form != null) {
                    typeName = form.getDisplayName();
                }
            } catch (Throwable ignored) {}
            // Fallback order: the form's display name, then the replay name. "(unknown)" is used
            // only if getName throws. A null returned by getName is passed on as it is.
            if (typeName == null || typeName.isEmpty()) {
                try {
                    typeName = element.getName();
                } catch (Throwable ignored) {
                    typeName = "(unknown)";
                }
            }

            UIReplayCrowdModeState.recordAndSkip(typeName);
            return true;
        } catch (Throwable t) {
            // On failure the original row is drawn.
            return false;
        }
    }

    public static void crowdModeDrawStrip(UIReplayList self, UIContext context) {
        if (!UIReplayCrowdModeState.isEnabled()) return;
        // If no row was aggregated, no strip is drawn at all.
        if (UIReplayCrowdModeState.distinctTypes() == 0) return; // nothing aggregated yet

        try {
            FontRenderer font = context.batcher.getFont();
            int fh = font.getHeight();
            int x = self.area.x + 4;
            int y = self.area.y + 4;
            int w = self.area.w - 8;

            // Reserve vertical space for header + one row per type + hint line + padding,
            // capped so the strip never exceeds the list area.
            Map<String, Integer> snapshot = UIReplayCrowdModeState.snapshot();
            int rows = snapshot.size();
            // Header plus one line per type plus the hint line plus padding. For example, with fh 9
            // and 3 types: 3 * 13 + 15 + 13 + 8 = 75 px.
            int boxH = rows * (fh + 4) + (fh + 6) + (fh + 4) + 8;
            // Capped at the area height minus 8, matching the 4 px inset at the top and bottom.
            if (boxH > self.area.h - 8) boxH = self.area.h - 8;

            // Background — translucent dark.
            context.batcher.box(x, y, x + w, y + boxH, 0xCC121212);

            // Top accent line — translucent white.
            context.batcher.box(x, y, x + w, y + 1, 0x66FFFFFF);

            // Header line.
            int header = 0xFFCCDDFF;
            String headerStr = "CROWD MODE — " + UIReplayCrowdModeState.totalRowsAggregated()
                + " replays / " + rows + " types";
            context.batcher.text(headerStr, x + 6, y + 4, header, false);

            // One row per type. Layout: display name left, "× N" right.
            int ry = y + 6 + fh + 4;
            int rowColor = 0xFFE0E0E0;
            int countColor = 0xFF88CCFF;
            for (Map.Entry<String, Integer> e : snapshot.entrySet()) {
                // Rows that no longer fit are dropped without notice, while the header still
                // reports every type.
                if (ry + fh > y + boxH - 2) break; // out of room
                String label = e.getKey();
                int count = e.getValue();
                String countStr = "× " + count;
                int countW = font.getWidth(countStr);
                // Truncate the type name so it doesn't overlap the count column.
                int avail = w - 12 - countW - 8;
                // At least 16 px is kept for the name, even when the count is very wide.
                if (avail < 16) avail = 16;
                String shown = font.limitToWidth(label, avail);
                context.batcher.text(shown, x + 6, ry, rowColor, false);
                context.batcher.text(countStr, x + w - 6 - countW, ry, countColor, false);
                ry += fh + 4;
            }

            // Toggle hint at the bottom — small gray.
            String hint = "/bbstools ui crowdmode off";
            int hintW = font.getWidth(hint);
            int hintX = x + w - hintW - 6;
            int hintY = y + boxH - fh - 4;
            // The hint is drawn only when it lies below the last row drawn.
            if (hintY > ry) {
                context.batcher.text(hint, hintX, hintY, 0x88888888, false);
            }

            // Reached only when the whole strip was drawn without an exception.
            UIReplayCrowdModeState.noteRendered();
        } catch (Throwable ignored) {
            // Render-time exception — silently skip the strip this frame so we
            // don't crash the list; next frame will try again.
        }
    }
}
