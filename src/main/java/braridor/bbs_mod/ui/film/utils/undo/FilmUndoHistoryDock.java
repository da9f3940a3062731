/*
 * Keeps the editor layout tree in line with the editorUndoHistoryDocked setting by adding or
 * removing a panel with id undoHistory. The root is read and written only through the supplied
 * getter and setter, and relayout runs only after a changed root was set. reconcile compares the
 * setting with whether the panel is present and returns the same root object when they agree,
 * which applyToLayout treats as "nothing to do". Inserting first splits next to the replaysList
 * panel and, if that leaves no undoHistory panel, splits the whole root instead.
 */
package braridor.bbs_mod.ui.film.utils.undo;

import java.util.function.Consumer;
import java.util.function.Supplier;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.ui.EditorLayoutNode;
import braridor.bbs_mod.utils.undo.UndoManager;

/**
 * Bindet den Undo-Verlauf des Filmeditors ins Editor-Layout ein oder nimmt ihn heraus,
 * je nach der Einstellung {@code editorUndoHistoryDocked}.
 */
public class FilmUndoHistoryDock
{
    public static final String PANEL_ID = "undoHistory";

    /** Panel, neben dem der Verlauf eingefügt wird. */
    private static final String DEFAULT_ANCHOR_PANEL_ID = "replaysList";

    /** Kante des Anker-Panels, an der eingefügt wird. */
    private static final int DEFAULT_ANCHOR_EDGE = 3;

    /** Teilungsverhältnis, wenn der Verlauf neben die ganze Wurzel gesetzt werden muss. */
    private static final float ROOT_FALLBACK_RATIO = 0.8F;

    /**
     * Built once per dock with no onApplied callback, and returned as the panel to show.
     */
    private final UIUndoHistory history;
    private final Supplier<EditorLayoutNode> getLayoutRoot;
    private final Consumer<EditorLayoutNode> setLayoutRoot;
    private final Runnable relayout;

    public FilmUndoHistoryDock(Supplier<UndoManager<ValueGroup>> undoManager, Supplier<ValueGroup> context,
        Supplier<EditorLayoutNode> getLayoutRoot, Consumer<EditorLayoutNode> setLayoutRoot,
        Runnable relayout)
    {
        this.history = new UIUndoHistory(undoManager, context, null);
        this.getLayoutRoot = getLayoutRoot;
        this.setLayoutRoot = setLayoutRoot;
        this.relayout = relayout;
    }

    public UIUndoHistory getPanel()
    {
        return this.history;
    }

    public boolean isDocked()
    {
        return BBSSettings.editorUndoHistoryDocked.get();
    }

    public void toggleDocked()
    {
        // The setting is flipped before applyToLayout, so reconcile reads the new value.
        BBSSettings.editorUndoHistoryDocked.set(!this.isDocked());
        this.applyToLayout();
    }

    public void syncWithSettings()
    {
        this.applyToLayout();
    }

    private void applyToLayout()
    {
        EditorLayoutNode root = this.getLayoutRoot.get();
        EditorLayoutNode next = this.reconcile(root);

        // Identity comparison: reconcile returns the very same root when nothing needs changing,
        // so no setter call or relayout happens.
        if (next == root)
        {
            return;
        }

        this.setLayoutRoot.accept(next);
        this.relayout.run();
    }

    /** Gibt das an die Einstellung angepasste Layout zurück; unverändert, wenn es schon passt. */
    public EditorLayoutNode reconcile(EditorLayoutNode root)
    {
        if (root == null)
        {
            return null;
        }

        boolean present = EditorLayoutNode.containsPanel(root, PANEL_ID);

        if (this.isDocked() == present)
        {
            return root;
        }

        return present ? removePanel(root) : insertPanel(root);
    }

    private static EditorLayoutNode removePanel(EditorLayoutNode root)
    {
        EditorLayoutNode out = EditorLayoutNode.copyWithRemovedPanel(root, PANEL_ID);

        // If the copy yields null the old root is kept, so reconcile returns root itself and
        // applyToLayout changes nothing.
        return out == null ? root : out;
    }

    private static EditorLayoutNode insertPanel(EditorLayoutNode root)
    {
        EditorLayoutNode out = EditorLayoutNode.copyWithInsertSplitAt(root, DEFAULT_ANCHOR_PANEL_ID, PANEL_ID, DEFAULT_ANCHOR_EDGE);

        // A copy without the panel, for instance when no replaysList panel exists, counts as
        // failed and the root fallback is used.
        if (out != null && EditorLayoutNode.containsPanel(out, PANEL_ID))
        {
            return out;
        }

        /* Anker fehlt: die ganze Wurzel teilen. */
        return new EditorLayoutNode.SplitterNode(
            false, ROOT_FALLBACK_RATIO, root, new EditorLayoutNode.PanelNode(PANEL_ID)
        );
    }
}
