/*
 * Sets the crowd-mode toggle widget to match a replay's crowd-mode state from the registry.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.ui.ReplayCrowdModeToggle;
import com.norraria.bbstools.client.util.CrowdModeRegistry;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;

public final class CrowdModeSyncLogik
{
    private CrowdModeSyncLogik()
    {}

    public static void schalterAbgleichen(Replay replay)
    {
        UIToggle schalter = ReplayCrowdModeToggle.widget;
        // When no widget exists, when there is no replay, or when the replay is a group, the
        // toggle keeps its current value.
        if (schalter == null || replay == null || replay.isGroup.get())
        {
            return;
        }

        schalter.setValue(CrowdModeRegistry.isCrowdMode(replay));
    }
}
