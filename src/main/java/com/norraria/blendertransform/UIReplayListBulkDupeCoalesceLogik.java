package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.BulkDupeFlush;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.replays.UIReplayList;

/**
 * Duplicates all selected replays in one batch: the copies go right after the last selected
 * replay in one change of the film's replays, and the list refresh, scroll, pick and entity
 * rebuild run once at the next client tick ({@link BulkDupeFlush}).
 */
public final class UIReplayListBulkDupeCoalesceLogik {

    private UIReplayListBulkDupeCoalesceLogik() {}

    /** @return true when the duplicate was done here (BBS's own dupeReplay is skipped) */
    public static Boolean batchDupe(UIReplayList list) {
        List<Replay> copies = list.copySelectedReplays();

        if (copies.isEmpty()) {
            return false;
        }

        if (list.panel.getUndoHandler() != null) {
            list.panel.getUndoHandler().submitUndo();
            list.panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }

        // One deferred rebuild instead of one per copy.
        BBSPerfConfig.bulkDupeBuildSkips += copies.size() - 1;
        BulkDupeFlush.request(list, copies.get(copies.size() - 1));
        list.setCurrent(copies);

        return true;
    }
}
