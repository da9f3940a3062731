package com.norraria.blendertransform;

import java.util.List;

/**
 * Index of the picked replay in the film's replays for {@code UIReplaysEditor.collectUndoData},
 * looked up as in {@link UIListFastIndexLogik}.
 */
public final class UIReplaysEditorUndoFastIndexLogik {

    private UIReplaysEditorUndoFastIndexLogik() {}

    public static Integer fastReferenceIndexOf(List<?> list, Object self) {
        return UIListFastIndexLogik.fastReferenceIndexOf(list, self);
    }
}
