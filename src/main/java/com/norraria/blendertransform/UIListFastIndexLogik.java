package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

/**
 * Index lookup for {@code UIList.setCurrent}: an identity scan first, the
 * {@code equals()} based {@code indexOf} only when the element is not found by
 * reference.
 */
public final class UIListFastIndexLogik {

    private UIListFastIndexLogik() {}

    /** Index of the element in the list, or -1. With {@code ENABLE_REPLAY_INDEX_FAST} off this is
     * the plain {@code indexOf}. */
    public static Integer fastReferenceIndexOf(List<?> list, Object element) {
        if (!BBSPerfConfig.ENABLE_REPLAY_INDEX_FAST) {
            return list.indexOf(element);
        }

        for (int i = 0, size = list.size(); i < size; i++) {
            if (list.get(i) == element) {
                BBSPerfConfig.replayIndexFast++;
                return i;
            }
        }

        BBSPerfConfig.replayIndexFallbacks++;
        return list.indexOf(element);
    }
}
