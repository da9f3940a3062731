package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.UndoSnapshotMemo;

import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.ui.film.utils.undo.ValueChangeUndo;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Helfer fuer das Undo-Memo-Mixin.
 */
public final class UndoMemoLogik {

    private UndoMemoLogik() {}

    /** Setzt {@code uiAfter} des {@code ValueChangeUndo} aus dem Root des Editors. */
    public static void aufnehmen(Object undo, UIElement editor) {
        // For any other undo type or a null editor, nothing is set and uiAfter keeps its value.
        if (!(undo instanceof ValueChangeUndo selbst) || editor == null) return;

        // An editor without a root gets an empty MapType, so uiAfter is never null after this
        // call.
        selbst.uiAfter = (editor.getRoot() == null)
            ? new MapType()
            : UndoSnapshotMemo.collect(editor.getRoot());
    }
}
