/*
 * Estimates how many ticks a replay lasts. A positive looping length wins outright. Otherwise the
 * result is the larger of the camera duration and the replay's keyframe span, and never less than
 * 1. The keyframe span is computed once per replay UUID and then served from a shared concurrent
 * map until clearMemo empties it. Replays without a UUID are rescanned on every call.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

public final class ReplayBakeUtil
{
    private ReplayBakeUtil()
    {}

    /* Keyframe-derived durations, memoized per replay UUID. */
    private static final Map<String, Integer> KEYFRAME_DURATION = new ConcurrentHashMap<>();

    public static int expectedTicks(Replay replay, int cameraDuration)
    {
        if (replay == null)
        {
            // With no replay, only the camera duration counts, raised to at least 1.
            return Math.max(1, cameraDuration);
        }

        int loop = replay.looping.get();
        if (loop > 0)
        {
            return loop;
        }

        String uuid = replay.uuid.get();
        Integer memo = (uuid == null) ? null : KEYFRAME_DURATION.get(uuid);
        int kf = (memo != null) ? memo : computeKeyframeDuration(replay);

        if (memo == null && uuid != null)
        {
            KEYFRAME_DURATION.put(uuid, kf);
        }

        // For example, camera 100 and keyframes 121 give 121; camera 0 and no keyframes give 1.
        return Math.max(1, Math.max(cameraDuration, kf));
    }

    private static int computeKeyframeDuration(Replay replay)
    {
        int max = 0;

        try
        {
            for (KeyframeChannel channel : replay.keyframes.getChannels())
            {
                List kfs = channel.getKeyframes();

                if (kfs == null || kfs.isEmpty()) continue;

                float t = ((Keyframe) kfs.get(kfs.size() - 1)).getTick();

                // The last keyframe of each channel is taken as its end, and one tick is added
                // after rounding up, e.g. tick 119.5 gives 121.
                int ti = (int) Math.ceil(t) + 1;

                if (ti > max) max = ti;
            }
        }
        catch (Throwable ignored)
        {}

        return max;
    }

    public static void clearMemo()
    {
        KEYFRAME_DURATION.clear();
    }
}
