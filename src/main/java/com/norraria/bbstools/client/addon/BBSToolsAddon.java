package com.norraria.bbstools.client.addon;

import com.norraria.bbstools.client.clip.LegacyActionClips;
import com.norraria.bbstools.client.clip.UIWorldSnapshotClip;
import com.norraria.bbstools.client.l10n.MissingSettingLabels;
import com.norraria.bbstools.clips.WorldSnapshotClip;
import com.norraria.bbstools.clips.WorldSnapshotClipFactory;

import braridor.bbs_mod.events.Subscribe;
import braridor.bbs_mod.events.register.RegisterDashboardPanelsEvent;
import braridor.bbs_mod.events.register.RegisterL10nEvent;
import braridor.bbs_mod.ui.film.clips.UIClip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side addon hooks for BBS registration events: clip UIs on
 * dashboard panel registration and missing setting labels on L10n
 * registration.
 */
public class BBSToolsAddon
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/addon");

    @Subscribe
    public void onRegisterDashboardPanels(RegisterDashboardPanelsEvent event)
    {
        this.registerDashboardPanels(event);
    }

    private void registerDashboardPanels(RegisterDashboardPanelsEvent event)
    {
        WorldSnapshotClipFactory.tryReflectiveRegister();

        // Bind the timeline UI for WorldSnapshotClip.
        UIClip.register(WorldSnapshotClip.class, UIWorldSnapshotClip::new);

        // Re-register UI for the legacy action clips.
        LegacyActionClips.register();
    }

    @Subscribe
    public void onRegisterL10n(RegisterL10nEvent event)
    {
        this.registerL10n(event);
    }

    /**
     * Backfill BBS setting labels that are missing from the current L10n
     * set, so they don't render as raw keys.
     */
    private void registerL10n(RegisterL10nEvent event)
    {
        // Catches Throwable so that a failure while backfilling labels is only logged and never
        // escapes from L10n registration.
        try
        {
            // The count returned by inject is logged even when it is 0.
            int added = MissingSettingLabels.inject(event.l10n);
            LOG.info("Injected {} BBS setting labels lost in the CML upgrade.", added);
        }
        catch (Throwable t)
        {
            // Passing t as the last argument makes SLF4J log the full stack trace as well as the
            // {} text.
            LOG.warn("Failed to inject BBSTools setting labels: {}", t.toString(), t);
        }
    }
}
