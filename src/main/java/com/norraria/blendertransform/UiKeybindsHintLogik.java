/*
 * Draws a hint in the bottom-right corner of the keybinds element naming the combo that opens the
 * keybind editor, showing "?" when that keybind is null.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.keybinds.BBSToolsKeys;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybinds;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;

/**
 * Helfer fuer {@code UiKeybindsHintMixin}. Zeichnet unten rechts einen Hinweis
 * auf die Taste fuer den Keybind-Editor.
 */
public final class UiKeybindsHintLogik {

    private UiKeybindsHintLogik() {}

    public static void drawEditorHint(UIKeybinds self, UIContext context) {
        String editorCombo = BBSToolsKeys.KEYBIND_EDITOR_OPEN == null
            ? "?" : BBSToolsKeys.KEYBIND_EDITOR_OPEN.getKeyCombo();

        FontRenderer font = context.batcher.getFont();
        int color = 0xFFFFCC33;

        String hintText = "Press " + editorCombo + " to open the Keybind Editor";
        int w = font.getWidth(hintText);
        // Right-aligned 10 px from the area's edges: with ex 400 and a text width of 150, x is
        // 240; the box below adds 2 px of padding on each side and is drawn before the text.
        int x = self.area.ex() - w - 10;
        int y = self.area.ey() - font.getHeight() - 10;

        context.batcher.box(x - 2, y - 2, x + w + 2, y + font.getHeight() + 2, color);
        context.batcher.text(hintText, x, y);
    }
}
