/*
 * Models the editor layout as an immutable tree of single panels, stacks of panels with one
 * active, and splitters that hold two subtrees. The static helpers recurse by checking each node's
 * kind and return a new tree that reuses every subtree they leave unchanged. Removing a panel
 * collapses stacks and splitters that become too small, and inserting wraps the node that holds an
 * anchor panel in a new splitter; null means nothing is left or the anchor was not found.
 */
package braridor.bbs_mod.settings.values.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unveraenderlicher Baum des Editor-Layouts: Panels, Stapel von Panels (Reiter) und Teiler.
 * Aenderungen liefern einen neuen Baum.
 */
public abstract class EditorLayoutNode
{
    /** Kanten fuer {@link #copyWithInsertSplitAt}: links, oben, rechts, unten. */
    public static final int EDGE_LEFT = 0;
    /**
     * Top and bottom give a horizontal splitter, and left and top place the new panel as the first
     * side.
     */
    public static final int EDGE_TOP = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 3;

    /**
     * Searches depth-first, first side before second; a null node or a node of any other kind
     * counts as not containing the panel.
     */
    public static boolean containsPanel(EditorLayoutNode node, String panelId)
    {
        if (node instanceof PanelNode panel)
        {
            return panel.panelId.equals(panelId);
        }

        if (node instanceof StackNode stack)
        {
            return stack.panelIds.contains(panelId);
        }

        if (node instanceof SplitterNode splitter)
        {
            return containsPanel(splitter.first, panelId) || containsPanel(splitter.second, panelId);
        }

        return false;
    }

    /**
     * Baum ohne das Panel: ein Teiler, dessen eine Seite leer wird, wird durch die andere ersetzt;
     * {@code null}, wenn nichts uebrig bleibt.
     */
    public static EditorLayoutNode copyWithRemovedPanel(EditorLayoutNode node, String panelId)
    {
        if (node instanceof PanelNode panel)
        {
            return panel.panelId.equals(panelId) ? null : panel;
        }

        if (node instanceof StackNode stack)
        {
            // The untouched stack is returned as the same instance, so the splitter case can tell
            // by identity that nothing changed.
            if (!stack.panelIds.contains(panelId))
            {
                return stack;
            }

            // Copied because the stack's list is unmodifiable; remove(Object) drops the first
            // matching id.
            List<String> ids = new ArrayList<>(stack.panelIds);

            ids.remove(panelId);

            if (ids.isEmpty())
            {
                return null;
            }

            // If the removed panel was active, the first remaining one becomes active: removing b
            // from [a, b, c] with b active gives [a, c] with a active.
            String active = panelId.equals(stack.activePanelId) ? ids.get(0) : stack.activePanelId;

            // A single remaining id collapses to a plain panel, so removing a from [a, b] gives
            // PanelNode b.
            return ids.size() == 1 ? new PanelNode(ids.get(0)) : new StackNode(ids, active);
        }

        if (node instanceof SplitterNode splitter)
        {
            EditorLayoutNode first = copyWithRemovedPanel(splitter.first, panelId);
            EditorLayoutNode second = copyWithRemovedPanel(splitter.second, panelId);

            // When one side becomes empty, the splitter and its ratio are dropped and the other
            // side takes its place.
            if (first == null)
            {
                return second;
            }

            if (second == null)
            {
                return first;
            }

            // Keeps the original instance when neither side changed, so removing an absent panel
            // returns the same tree.
            if (first == splitter.first && second == splitter.second)
            {
                return splitter;
            }

            return new SplitterNode(splitter.horizontal, splitter.ratio, first, second);
        }

        return node;
    }

    /**
     * Baum, in dem das Panel bzw. der Stapel mit {@code anchorPanelId} halbiert wird und
     * {@code panelId} an der Kante {@code edge} ({@link #EDGE_LEFT} ... {@link #EDGE_BOTTOM})
     * daneben kommt; {@code null}, wenn der Anker fehlt.
     */
    public static EditorLayoutNode copyWithInsertSplitAt(EditorLayoutNode node, String anchorPanelId, String panelId, int edge)
    {
        // A stack that holds the anchor is split as a whole; the new panel does not join the
        // stack.
        if (node instanceof PanelNode || node instanceof StackNode)
        {
            if (!containsPanel(node, anchorPanelId))
            {
                return null;
            }

            PanelNode inserted = new PanelNode(panelId);
            boolean horizontal = edge == EDGE_TOP || edge == EDGE_BOTTOM;
            boolean before = edge == EDGE_LEFT || edge == EDGE_TOP;

            // The new splitter always starts at half and half. For example, EDGE_RIGHT gives
            // horizontal false and before false, so the anchor is the first side and the new panel
            // becomes the second side of a width split.
            return before ? new SplitterNode(horizontal, 0.5F, inserted, node) : new SplitterNode(horizontal, 0.5F, node, inserted);
        }

        if (node instanceof SplitterNode splitter)
        {
            // Only the first match is split: the second side is searched only when the first side
            // has no anchor, and the untouched side is reused.
            EditorLayoutNode first = copyWithInsertSplitAt(splitter.first, anchorPanelId, panelId, edge);

            if (first != null)
            {
                return new SplitterNode(splitter.horizontal, splitter.ratio, first, splitter.second);
            }

            EditorLayoutNode second = copyWithInsertSplitAt(splitter.second, anchorPanelId, panelId, edge);

            if (second != null)
            {
                return new SplitterNode(splitter.horizontal, splitter.ratio, splitter.first, second);
            }
        }

        // Also reached for a null node or a node of any other kind.
        return null;
    }

    /**
     * Ein einzelnes Panel.
     */
    public static class PanelNode extends EditorLayoutNode
    {
        private final String panelId;

        public PanelNode(String panelId)
        {
            this.panelId = panelId;
        }

        public String getPanelId()
        {
            return this.panelId;
        }
    }

    /**
     * Mehrere Panels an einer Stelle, eines davon sichtbar.
     */
    public static class StackNode extends EditorLayoutNode
    {
        private final List<String> panelIds;
        private final String activePanelId;

        public StackNode(List<String> panelIds, String activePanelId)
        {
            // Copied into an unmodifiable list, so later changes to the caller's list do not reach
            // the node.
            this.panelIds = Collections.unmodifiableList(new ArrayList<>(panelIds));
            this.activePanelId = activePanelId;
        }

        public List<String> getPanelIds()
        {
            return this.panelIds;
        }

        public String getActivePanelId()
        {
            return this.activePanelId;
        }
    }

    /**
     * Teilt die Flaeche in zwei: waagerecht geteilt ({@code horizontal}) teilt die Hoehe, sonst
     * die Breite; {@code ratio} ist der Anteil der ersten Seite.
     */
    public static class SplitterNode extends EditorLayoutNode
    {
        private final boolean horizontal;
        private final float ratio;
        private final EditorLayoutNode first;
        private final EditorLayoutNode second;

        public SplitterNode(boolean horizontal, float ratio, EditorLayoutNode first, EditorLayoutNode second)
        {
            this.horizontal = horizontal;
            this.ratio = ratio;
            this.first = first;
            this.second = second;
        }

        public boolean isHorizontal()
        {
            return this.horizontal;
        }

        public float getRatio()
        {
            return this.ratio;
        }

        public EditorLayoutNode getFirst()
        {
            return this.first;
        }

        public EditorLayoutNode getSecond()
        {
            return this.second;
        }
    }
}
