package com.norraria.bbstools.client.ui;

import com.norraria.bbstools.client.util.CrowdModeRegistry;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;

/**
 * Adds a {@link UIToggle} "Crowd Mode" to the replay overlay panel's
 * properties section.
 *
 * Toggling it writes the value to {@link CrowdModeRegistry} for every
 * selected replay.
 *
 * Hooks into {@link UIReplaysOverlayPanel#extensions} — no mixin needed.
 */
public final class ReplayCrowdModeToggle
{
    /** Last instance created. */
    public static UIToggle widget;

    private ReplayCrowdModeToggle() {}

    public static void install()
    {
        // Runs once per overlay panel built after install(), adding a fresh toggle to each;
        // calling install() twice adds two toggles per panel.
        UIReplaysOverlayPanel.extensions.add((Consumer<UIReplaysOverlayPanel>) panel ->
        {
            UIToggle t = new UIToggle(IKey.constant("Crowd Mode"), (sender) ->
            {
                List<Replay> selected = panel.replays.getSelectedReplays();
                for (Replay r : selected)
                {
                    // The toggle's current value is written to every selected replay, group
                    // replays included.
                    CrowdModeRegistry.setCrowdMode(r, sender.getValue());
                }
            });

            t.tooltip(IKey.constant(
                "Visual-only replay: no server actor, GPU-instanced crowd render. "
                + "For 200+ replay crowd shots."));

            panel.properties.add(t);
            // Overwritten per panel, so only the most recently built toggle is reachable here.
            widget = t;
        });
    }
}
