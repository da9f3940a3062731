package com.norraria.bbstools.client.ui.chrome;

import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.norraria.bbstools.editormode.EditorMode;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import net.minecraft.client.Minecraft;

/**
 * Bottom status strip showing fps, undo/redo depth with panel opacity, and the
 * edit-mode flag with the version.
 *
 * <p>Dark background with a thin top border, re-rendered each frame.
 */
public class BBSToolsStatusBar extends UIElement
{
    public static final int HEIGHT = 16;

    private static final int PAD_X = 6;

    public BBSToolsStatusBar()
    {
        super();
    }

    @Override
    public void render(UIContext context)
    {
        int x = this.area.x;
        int y = this.area.y;
        int w = this.area.w;
        // The strip always paints HEIGHT pixels, whatever the area's height.
        int y2 = y + HEIGHT;

        /* panel fill + hairline at top */
        context.batcher.box(x, y, x + w, y2, 0xFF181A1D);
        context.batcher.box(x, y, x + w, y + 1, 0xFF2E3137);

        int textY = y + 4;

        /* left: fps */
        String fpsStr = fpsLabel();
        context.batcher.text(fpsStr, x + PAD_X, textY, 0xFF8A9099);

        /* center: undo / redo depth */
        int undoN = BBSToolsUndoStack.size();
        int redoN = BBSToolsUndoStack.redoSize();
        /* and the current panel opacity as a percentage */
        int alpha = Math.round(BBSToolsTransparency.PANEL_BG_ALPHA * 100f);
        // With 3 undo steps, 1 redo step and alpha 85 this reads "u3 r1 · α85%".
        String centerStr = String.format("u%d r%d \u00b7 \u03b1%d%%", undoN, redoN, alpha);
        int centerW = context.batcher.getFont().getWidth(centerStr);
        // Centered by measured width; a string wider than the bar starts left of area.x.
        context.batcher.text(centerStr, x + (w - centerW) / 2, textY, 0xFF8A9099);

        /* right: edit-mode flag + version */
        String rightStr = buildRightSegment();
        int rightW = context.batcher.getFont().getWidth(rightStr);
        // Right-aligned so the text ends PAD_X pixels from the right edge.
        context.batcher.text(rightStr, x + w - PAD_X - rightW, textY, 0xFF8A9099);

        super.render(context);
    }

    /* ---------- helpers ---------- */

    private static String fpsLabel()
    {
        // Any failure reading fps shows "fps ?" instead of breaking the frame.
        try
        {
            int fps = Minecraft.getInstance().getFps();
            return "fps " + fps;
        }
        catch (Throwable ignored)
        {
            return "fps ?";
        }
    }

    private static String buildRightSegment()
    {
        StringBuilder sb = new StringBuilder();

        // If the flag cannot be read, only the name and version are shown.
        try
        {
            if (EditorMode.ACTIVE)
            {
                sb.append("EDIT-MODE \u00b7 ");
            }
        }
        catch (Throwable ignored)
        {
            /* EditorMode is best-effort — fine to omit */
        }

        sb.append("BBSTools");
        sb.append(' ');
        sb.append("0.1.0-dev");

        return sb.toString();
    }
}
