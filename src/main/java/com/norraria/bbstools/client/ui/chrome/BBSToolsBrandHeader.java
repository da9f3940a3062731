/*
 * Draws a header strip of fixed height: a dark fill, a bottom hairline, the brand text at the
 * left, the id of the newest film controller centred, and three small icons at the right edge.
 * render and subMouseClicked compute the icon rectangles with the same formula from the right
 * edge, so the two must be changed together or hover and click will disagree. A left click inside
 * an icon calls triggerIcon, which opens the settings, undo or replay-dock overlay; any other
 * click goes to the superclass. render draws the icons from box calls alone.
 */
package com.norraria.bbstools.client.ui.chrome;

import com.norraria.bbstools.client.ui.replays.UIBBSReplayDock;
import com.norraria.bbstools.client.ui.settings.UIBBSToolsSettingsOverlay;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Top header strip showing the brand text, the project name and icon buttons.
 *
 * <p>Three icon slots on the right side trigger existing BBSTools overlays:
 * <ol>
 *   <li>gear  → {@link UIBBSToolsSettingsOverlay}</li>
 *   <li>undo  → {@link UIBBSToolsUndoOverlay}</li>
 *   <li>dock  → {@link UIBBSReplayDock}</li>
 * </ol>
 */
public class BBSToolsBrandHeader extends UIElement
{
    public static final int HEIGHT = 20;

    private static final int ICON_SIZE = 14;
    private static final int ICON_GAP = 6;
    private static final int RIGHT_PAD = 8;
    private static final int LEFT_PAD = 10;

    /**
     * Index of the icon under the cursor at the last render, or -1 when there is none. render
     * rewrites it every frame.
     */
    private int hoveredIcon = -1;

    public BBSToolsBrandHeader()
    {
        super();
    }

    @Override
    public boolean subMouseClicked(UIContext context)
    {
        // Clicks outside the strip or with other buttons fall through, so child elements still
        // receive them.
        if (!this.area.isInside(context.mouseX, context.mouseY))
        {
            return super.subMouseClicked(context);
        }

        if (context.mouseButton != 0)
        {
            return super.subMouseClicked(context);
        }

        int rightEdge = this.area.x + this.area.w - RIGHT_PAD;
        int iconY = this.area.y + 3;
        for (int i = 0; i < 3; i++)
        {
            // Slots are laid out leftwards from the right edge, so slot 0 (gear) is rightmost.
            // With area.x=0, w=200: rightEdge=192; slot 0 spans x 178..191, slot 1 spans 158..171
            // and slot 2 spans 138..151.
            int iconX = rightEdge - (i + 1) * ICON_SIZE - i * ICON_GAP;
            if (context.mouseX >= iconX && context.mouseX < iconX + ICON_SIZE
                && context.mouseY >= iconY && context.mouseY < iconY + ICON_SIZE)
            {
                triggerIcon(i);
                // Returning true consumes the click so nothing beneath the icon also reacts.
                return true;
            }
        }

        return super.subMouseClicked(context);
    }

    private static void triggerIcon(int iconIndex)
    {
        switch (iconIndex)
        {
            case 0:
                /* gear → BBSTools settings overlay */
                UIBBSToolsSettingsOverlay.open();
                break;
            case 1:
                /* undo → BBSTools undo history overlay */
                UIBBSToolsUndoOverlay.open();
                break;
            case 2:
                /* dock → replay dock */
                UIBBSReplayDock.open();
                break;
            default:
                break;
        }
    }

    @Override
    public void render(UIContext context)
    {
        int x = this.area.x;
        int y = this.area.y;
        int x2 = x + this.area.w;
        // The bottom edge uses HEIGHT, not area.h, so the strip is always 20 px tall whatever
        // height the element is given.
        int y2 = y + HEIGHT;

        /* background fill */
        context.batcher.box(x, y, x2, y2, 0xFF0E0F11);

        /* hairline border at the bottom */
        context.batcher.box(x, y2 - 1, x2, y2, 0xFF3D424A);

        /* brand text on the left */
        int textY = y + 6;
        context.batcher.text("BBSTools", x + LEFT_PAD, textY, 0xFFE2E5EA);

        /* project name in the middle (best-effort: query the latest film controller) */
        String project = currentProjectName();
        if (project != null && !project.isEmpty())
        {
            int textW = context.batcher.getFont().getWidth(project);
            // The name is centred on the strip's midpoint: a 60 px wide name with x=0 and x2=200
            // starts at 100-30=70.
            int center = (x + x2) / 2;
            context.batcher.text(project, center - textW / 2, textY, 0xFF8A9099);
        }

        /* right-side icon row — gear, undo, dock, highlighted on hover */
        int rightEdge = x2 - RIGHT_PAD;
        // y+3 with a 14 px icon keeps each glyph inside the 20 px strip, 3 px from the top.
        int iconY = y + 3;
        // Reset before the loop so a stale index does not survive once the cursor leaves every
        // icon.
        hoveredIcon = -1;

        for (int i = 0; i < 3; i++)
        {
            int iconX = rightEdge - (i + 1) * ICON_SIZE - i * ICON_GAP;
            boolean hover = context.mouseX >= iconX && context.mouseX < iconX + ICON_SIZE
                && context.mouseY >= iconY && context.mouseY < iconY + ICON_SIZE;

            if (hover)
            {
                hoveredIcon = i;
            }

            int color = hover ? 0xFF4D9CFF : 0xFF8A9099;
            drawChromeIcon(context, iconX, iconY, i, color);
        }

        super.render(context);
    }

    /* ---------- helpers ---------- */

    /** Best-effort project name — never throws. */
    private static String currentProjectName()
    {
        try
        {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            // An empty string is returned instead of null; render skips drawing the name in both
            // cases.
            if (ctls == null || ctls.isEmpty()) return "";
            // The last controller in the list is taken as the current one.
            BaseFilmController ctl = ctls.get(ctls.size() - 1);
            if (ctl == null || ctl.film == null) return "";
            // The film id serves as the project name.
            String fid = ctl.film.getId();
            return fid == null ? "" : fid;
        }
        catch (Throwable ignored)
        {
            return "";
        }
    }

    /**
     * Cheap glyph hints — minimal pixel patterns that read as
     * gear / undo-arrow / replay-icon without any external art pipeline.
     */
    private static void drawChromeIcon(UIContext context, int x, int y, int slot, int color)
    {
        switch (slot)
        {
            case 0: drawGearIcon(context, x, y, color); break;
            case 1: drawUndoIcon(context, x, y, color); break;
            case 2: drawReplayDockIcon(context, x, y, color); break;
            default: break;
        }
    }

    private static void drawGearIcon(UIContext context, int x, int y, int color)
    {
        int cx = x + 8;
        int cy = y + 8;
        // Four bars mark the top, bottom, left and right teeth around a centre at (x+8, y+8).
        context.batcher.box(cx - 1, y + 2,      cx + 1, y + 5,      color);
        context.batcher.box(cx - 1, y + 11, cx + 1, y + 14, color);
        context.batcher.box(x + 2,  cy - 1, x + 5,  cy + 1, color);
        context.batcher.box(x + 11, cy - 1, x + 14, cy + 1, color);
        // The 6x6 hub is then punched with a 2x2 square in the header background colour, so it
        // reads as a hole.
        context.batcher.box(cx - 3, cy - 3, cx + 3, cy + 3, color);
        context.batcher.box(cx - 1, cy - 1, cx + 1, cy + 1, 0xFF0E0F11);
    }

    private static void drawUndoIcon(UIContext context, int x, int y, int color)
    {
        // A horizontal shaft runs to the right edge of the icon; the nested boxes widen leftwards
        // into an arrowhead.
        context.batcher.box(x + 4, y + 7, x + ICON_SIZE - 1, y + 9, color);
        context.batcher.box(x + 4, y + 7, x + 5, y + 9, color);
        context.batcher.box(x + 3, y + 6, x + 6, y + 10, color);
        context.batcher.box(x + 2, y + 5, x + 7, y + 11, color);
        // A short upright at the right end gives the arrow its return hook.
        context.batcher.box(x + ICON_SIZE - 3, y + 4, x + ICON_SIZE - 1, y + 7, color);
    }

    private static void drawReplayDockIcon(UIContext context, int x, int y, int color)
    {
        // Three one-pixel lines suggest a list of replays.
        context.batcher.box(x + 3, y + 4,  x + ICON_SIZE - 1, y + 5,  color);
        context.batcher.box(x + 3, y + 8,  x + ICON_SIZE - 1, y + 9,  color);
        context.batcher.box(x + 3, y + 12, x + ICON_SIZE - 1, y + 13, color);
        // The small accent square is drawn last so it sits on top of the first line.
        context.batcher.box(x + 2, y + 3, x + 4, y + 6, 0xFF4EC1FF);
    }
}
