package com.norraria.bbstools.client.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.film.replays.Replay;

/**
 * Tracks which Replays are running in "crowd mode".
 *
 * <p>Backed by a {@link WeakHashMap} so when a Replay is GC'd, its entry
 * disappears automatically — no manual cleanup needed.
 */
public final class CrowdModeRegistry
{
    /**
     * WeakHashMap is not thread-safe on its own, so every access goes through the synchronized
     * wrapper.
     */
    private static final Map<Replay, Boolean> FLAGS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private CrowdModeRegistry()
    {}

    public static boolean isCrowdMode(Replay replay)
    {
        if (replay == null)
        {
            return false;
        }

        Boolean v = FLAGS.get(replay);
        // A missing key means off. Only TRUE is ever stored, so the map holds just the replays
        // currently in crowd mode.
        return v != null && v;
    }

    public static void setCrowdMode(Replay replay, boolean on)
    {
        if (replay == null)
        {
            return;
        }

        if (on)
        {
            FLAGS.put(replay, Boolean.TRUE);
        }
        else
        {
            FLAGS.remove(replay);
        }
    }
}
