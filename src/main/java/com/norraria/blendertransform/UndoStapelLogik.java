package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.UndoSnapshotMemo;

/**
 * Klammert einen Undo-Stapel fuer {@link UndoSnapshotMemo}.
 */
public final class UndoStapelLogik {

    private UndoStapelLogik() {}

    /** Beginnt einen Stapel. */
    public static void beginne() {
        // Pair every call with beende, since this class brackets one batch in UndoSnapshotMemo.
        UndoSnapshotMemo.beginBatch();
    }

    /** Beendet den Stapel. */
    public static void beende() {
        UndoSnapshotMemo.endBatch();
    }
}
