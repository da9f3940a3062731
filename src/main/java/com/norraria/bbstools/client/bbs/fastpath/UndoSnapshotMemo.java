package com.norraria.bbstools.client.bbs.fastpath;

import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Memoizes {@link UIElement#collectAllUndoData()} for the duration of a batch.
 * Within a batch, repeated collects through the same root return the first
 * collected result instead of walking the UI tree again.
 *
 * <p>Scoped by reference identity: the memoized MapType is only returned while
 * the SAME root element is passed during a batch, so a different root always
 * runs a live collect. Outside a batch it is a straight pass-through.
 */
public final class UndoSnapshotMemo
{
    private static boolean inBatch;
    private static UIElement batchRoot;
    private static MapType cached;

    private UndoSnapshotMemo()
    {
    }

    /**
     * Open a batch. Callers must pair this with {@link #endBatch()}.
     */
    public static void beginBatch()
    {
        inBatch = true;
        // Both fields are reset so a new batch never returns data memoized in an earlier one.
        batchRoot = null;
        cached = null;
    }

    /**
     * Close the current batch and drop the memo.
     */
    public static void endBatch()
    {
        inBatch = false;
        batchRoot = null;
        cached = null;
    }

    /**
     * Collect undo data through {@code root}. During a batch with the same root
     * as the memoized collect, returns the cached result without re-collecting;
     * otherwise (different root, or no batch) runs a live collect and, inside a
     * batch, memoizes it for subsequent same-root calls.
     */
    public static MapType collect(UIElement root)
    {
        if (root == null)
        {
            // A null root gets a fresh empty map each time, and it is never memoized.
            return new MapType();
        }

        // The root is compared by identity (==), not equals(). A null cached result also forces a
        // live collect.
        if (inBatch && cached != null && batchRoot == root)
        {
            return cached;
        }

        MapType data = root.collectAllUndoData();

        if (inBatch)
        {
            // Only the latest root is kept, so switching roots mid-batch replaces the memo.
            // Same-root callers receive the same MapType instance.
            cached = data;
            batchRoot = root;
        }

        return data;
    }
}
