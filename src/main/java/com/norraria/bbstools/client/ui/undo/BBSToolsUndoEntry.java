package com.norraria.bbstools.client.ui.undo;

/**
 * One reversible edit. Two callbacks: {@link #undo} rolls the cue back
 * to its before-state, {@link #redo} reapplies the after-state. Both
 * must be idempotent — the stack can call them more than once if the
 * user toggles undo/redo a few times.
 *
 * <p>{@code label} is a short description shown in the overlay list, e.g.
 * {@code "Wave >> started"} or {@code "Set action_id"}.
 *
 * <p>{@code timestampMs} is captured at construction so the overlay can
 * show the time of each entry next to its label.
 */
public final class BBSToolsUndoEntry
{
    public final String label;
    public final Runnable undo;
    public final Runnable redo;
    public final long timestampMs;

    public BBSToolsUndoEntry(String label, Runnable undo, Runnable redo)
    {
        // Null label and callbacks are replaced here so the stack and overlay can use every field
        // without null checks. A missing callback becomes a no-op.
        this.label = label == null ? "(unnamed edit)" : label;
        this.undo = undo == null ? () -> {} : undo;
        this.redo = redo == null ? () -> {} : redo;
        this.timestampMs = System.currentTimeMillis();
    }
}
