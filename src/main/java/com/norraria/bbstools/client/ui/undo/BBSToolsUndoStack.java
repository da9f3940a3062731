package com.norraria.bbstools.client.ui.undo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static LIFO undo/redo buffer, global rather than per-timeline.
 *
 * <p>Capacity is fixed at {@value #CAPACITY} — older entries fall off
 * the bottom. Pushing a new entry clears the redo stack.
 */
public final class BBSToolsUndoStack
{
    /** Maximum number of undo entries kept. */
    public static final int CAPACITY = 64;

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/undo");

    /**
     * Both deques use the head as the newest end: push and pollFirst work there, and removeLast
     * drops the oldest. Copying them to a list therefore gives newest first.
     */
    private static final Deque<BBSToolsUndoEntry> UNDO = new ArrayDeque<>();
    private static final Deque<BBSToolsUndoEntry> REDO = new ArrayDeque<>();

    private BBSToolsUndoStack()
    {}

    /** Push a new entry. Clears redo. Trims oldest if at capacity. */
    public static synchronized void push(BBSToolsUndoEntry e)
    {
        if (e == null)
        {
            return;
        }

        UNDO.push(e);
        // Undone entries were made against the state before this edit, so they no longer apply
        // once a new edit is pushed.
        REDO.clear();

        // At CAPACITY 64, pushing a 65th entry drops the oldest one. Redo is not trimmed because
        // it can only hold entries that came off UNDO.
        while (UNDO.size() > CAPACITY)
        {
            UNDO.removeLast();
        }
    }

    /** Pop one undo entry and execute its undo callback. Returns false if the stack was empty. */
    public static synchronized boolean undo()
    {
        BBSToolsUndoEntry e = UNDO.pollFirst();

        if (e == null)
        {
            return false;
        }

        // A throwing callback is only logged. The entry still moves to REDO, so the stacks keep
        // moving even if the cue did not change.
        try
        {
            e.undo.run();
        }
        catch (Throwable t)
        {
            LOG.warn("undo callback for '{}' threw", e.label, t);
        }

        REDO.push(e);

        return true;
    }

    /** Pop one redo entry and execute its redo callback. Returns false if the stack was empty. */
    public static synchronized boolean redo()
    {
        BBSToolsUndoEntry e = REDO.pollFirst();

        if (e == null)
        {
            return false;
        }

        try
        {
            e.redo.run();
        }
        catch (Throwable t)
        {
            LOG.warn("redo callback for '{}' threw", e.label, t);
        }

        UNDO.push(e);

        return true;
    }

    /** Snapshot of undo stack for display (newest first). */
    public static synchronized List<BBSToolsUndoEntry> snapshot()
    {
        // The copy lets callers iterate without holding the stack's lock.
        return new ArrayList<>(UNDO);
    }

    /** Snapshot of redo stack for display (newest first). */
    public static synchronized List<BBSToolsUndoEntry> redoSnapshot()
    {
        return new ArrayList<>(REDO);
    }

    public static synchronized void clear()
    {
        UNDO.clear();
        REDO.clear();
    }

    public static synchronized int size()
    {
        return UNDO.size();
    }

    public static synchronized int redoSize()
    {
        return REDO.size();
    }
}
