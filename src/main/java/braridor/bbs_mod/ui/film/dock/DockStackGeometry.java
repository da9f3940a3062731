/*
 * Flattens an editor layout tree into stack rectangles in normalized coordinates, where gutter
 * treats 0 and 1 as the editor border. collect walks splitters recursively, dividing the current
 * rectangle by each splitter's ratio, and adds one DockStackInfo per panel or stack leaf.
 * stackRect then picks the rectangle holding the preview panel, and gutter uses that rectangle to
 * give each stack a border width of 1 or 2 on each side.
 */
package braridor.bbs_mod.ui.film.dock;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.settings.values.ui.EditorLayoutNode;

/**
 * Stack-Geometrie des BBS-Editor-Layouts. Reine Berechnung: keine
 * Layout-Mutation, nur {@link EditorLayoutNode}-Traversal.
 */
public class DockStackGeometry
{
    public static final int PANEL_GAP_PX = 2;

    /** Toleranz fuer Kantenvergleiche in normalisierten Koordinaten. */
    public static final float PANEL_EDGE_EPS = 0.001f;

    /** Kann nicht instanziiert werden. */
    private DockStackGeometry()
    {}

    /** Sammelt rekursiv alle Panel-Stacks mit ihren normalisierten Rechtecken. */
    public static void collect(EditorLayoutNode node, float x, float y,
        float w, float h, List<DockStackInfo> out)
    {
        // A lone panel is reported as a one-panel stack whose active id is that same panel.
        if (node instanceof EditorLayoutNode.PanelNode pn)
        {
            String id = pn.getPanelId();
            List<String> ids = new ArrayList<String>();

            ids.add(id);
            out.add(new DockStackInfo(ids, id, x, y, w, h));

            return;
        }

        if (node instanceof EditorLayoutNode.StackNode)
        {
            EditorLayoutNode.StackNode sn = (EditorLayoutNode.StackNode) node;

            // The panel ids go into a new ArrayList, so the info does not share the node's own
            // list.
            out.add(new DockStackInfo(new ArrayList<String>(sn.getPanelIds()),
                sn.getActivePanelId(), x, y, w, h));

            return;
        }

        // Any node that is not a panel, stack or splitter adds nothing.
        if (!(node instanceof EditorLayoutNode.SplitterNode))
        {
            return;
        }

        EditorLayoutNode.SplitterNode sp = (EditorLayoutNode.SplitterNode) node;

        if (sp.isHorizontal())
        {
            // Horizontal splits divide the height: with h = 1 and ratio 0.25 the first child
            // covers y 0 to 0.25 and the second 0.25 to 1.
            float firstH = h * sp.getRatio();

            collect(sp.getFirst(), x, y, w, firstH, out);
            collect(sp.getSecond(), x, y + firstH, w, h - firstH, out);
        }
        else
        {
            // Vertical splits divide the width the same way, with the first child on the left.
            float firstW = w * sp.getRatio();

            collect(sp.getFirst(), x, y, firstW, h, out);
            collect(sp.getSecond(), x + firstW, y, w - firstW, h, out);
        }
    }

    /**
     * Rechteck des Stacks, der das Preview-Panel beherbergt, oder null,
     * wenn kein Stack es enthaelt.
     */
    public static float[] stackRect(List<DockStackInfo> stackInfos,
        String previewPanelId)
    {
        // The first stack in list order that lists the panel wins, and the x, y, w, h order of the
        // array is what gutter expects for preview.
        for (DockStackInfo stack : stackInfos)
        {
            if (stack.panelIds.contains(previewPanelId))
            {
                return new float[] {stack.x, stack.y, stack.w, stack.h};
            }
        }

        return null;
    }

    /**
     * Randbreiten eines Stacks: 2 an den Editor-Raendern und an Kanten, die
     * direkt an den Preview-Stack grenzen, sonst 1.
     */
    public static int[] gutter(DockStackInfo stack, float[] preview)
    {
        int left = 1;
        int right = 1;
        int top = 1;
        int bottom = 1;

        // Edges within PANEL_EDGE_EPS of 0 or 1 lie on the editor border.
        if (stack.x <= PANEL_EDGE_EPS)
        {
            left = 2;
        }

        if (stack.y <= PANEL_EDGE_EPS)
        {
            top = 2;
        }

        if (stack.x + stack.w >= 1.0f - PANEL_EDGE_EPS)
        {
            right = 2;
        }

        if (stack.y + stack.h >= 1.0f - PANEL_EDGE_EPS)
        {
            bottom = 2;
        }

        if (preview != null)
        {
            float px = preview[0];
            float py = preview[1];
            float pw = preview[2];
            float ph = preview[3];
            // The overlap must exceed PANEL_EDGE_EPS, so a stack that meets the preview only at a
            // corner does not count as adjacent.
            boolean rowOverlap = stack.y < py + ph - PANEL_EDGE_EPS
                && stack.y + stack.h > py + PANEL_EDGE_EPS;
            boolean colOverlap = stack.x < px + pw - PANEL_EDGE_EPS
                && stack.x + stack.w > px + PANEL_EDGE_EPS;

            // Example: with the preview at x 0 and w 0.5, a stack at x 0.5 that shares rows with
            // it gets left = 2.
            if (rowOverlap && Math.abs(stack.x - (px + pw)) <= PANEL_EDGE_EPS)
            {
                left = 2;
            }

            if (rowOverlap && Math.abs((stack.x + stack.w) - px) <= PANEL_EDGE_EPS)
            {
                right = 2;
            }

            if (colOverlap && Math.abs(stack.y - (py + ph)) <= PANEL_EDGE_EPS)
            {
                top = 2;
            }

            if (colOverlap && Math.abs((stack.y + stack.h) - py) <= PANEL_EDGE_EPS)
            {
                bottom = 2;
            }
        }

        // left, top, right, bottom.
        return new int[] {left, top, right, bottom};
    }
}
