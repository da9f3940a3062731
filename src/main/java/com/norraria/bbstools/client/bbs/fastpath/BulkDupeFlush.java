package com.norraria.bbstools.client.bbs.fastpath;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.replays.UIReplayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deferred replay-list refresh.
 *
 * <p>Callers {@link #request} a refresh; {@link #flush} runs it at the next
 * client-tick boundary, outside of any UI event dispatch: the replay list is
 * refreshed, scrolled to the given replay, the replay is selected in the
 * editor, the controller's entities are recreated and the channel list is
 * updated.</p>
 */
public final class BulkDupeFlush
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/bulk-dupe");
    private static volatile UIReplayList pendingList = null;
    private static volatile Replay pendingLast = null;

    private BulkDupeFlush()
    {
    }

    /** Request a full refresh at the next client-tick boundary.
     *  Latest-wins: a burst of requests collapses into one refresh and scrolls to
     *  the LAST requested replay. */
    public static void request(UIReplayList list, Replay last)
    {
        // Latest-wins: a new request overwrites any refresh that has not been flushed yet.
        pendingList = list;
        pendingLast = last;
    }

    /** Drain a pending refresh — call at a client-tick boundary.
     *  Cheap no-op otherwise. */
    public static void flush()
    {
        UIReplayList list = pendingList;
        Replay last = pendingLast;

        if (list == null)
        {
            return;
        }

        // Cleared before the work starts, so a refresh that throws is dropped and not retried on
        // every tick.
        pendingList = null;
        pendingLast = null;

        try
        {
            list.refreshReplayList();

            if (last != null)
            {
                list.scrollToReplay(last);

                var panel = list.panel;

                if (panel != null)
                {
                    if (panel.replayEditor != null)
                    {
                        panel.replayEditor.setReplay(last);
                    }

                    // Entities are rebuilt after the list refresh and replay selection, and before
                    // the channel list is updated.
                    if (panel.getController() != null)
                    {
                        /* Rebuild the film entities for the refreshed replay list. */
                        panel.getController().createEntities();
                    }

                    if (panel.replayEditor != null)
                    {
                        panel.replayEditor.updateChannelsList();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Caught because this runs inside the client tick.
            LOG.warn("[bulk-dupe] flush threw: {}", t.toString(), t);
        }
    }
}
