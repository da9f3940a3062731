/*
 * Checks that the addon's dashboard-panel registration points the action clip factory's companion
 * ids at client clip classes, and that each of those clips gets its own editor panel. The test
 * opens a film to get a camera editor and fires the registration event. It then builds clips
 * through the factory by id and asks UIClip for each clip's panel. The registration changes the
 * factory held by BBSMod, which every later test shares, so restore puts the common classes back
 * after each test.
 */
package com.norraria.bbstools.client.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.clip.BlockAnimationActionClip;
import com.norraria.bbstools.client.clip.LegacyActionClips;
import com.norraria.bbstools.client.fracture.UIModelFractureClip;
import com.norraria.bbstools.client.fracture.UIPhysicsBlockDestructionClip;
import com.norraria.bbstools.fracture.ModelFractureActionClip;
import com.norraria.bbstools.fracture.ModelRagdollProxyActionClip;
import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;

import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.events.register.RegisterDashboardPanelsEvent;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.utils.clips.Clip;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The client addon's part when the dashboard registers its panels: the companion's action ids
 * make the client clips (which fire on the client as a film plays) with their editor panels.
 */
class BBSToolsAddonTest
{
    /** The common clip classes the companion's start registered, back under their ids */
    @AfterEach
    void restore()
    {
        // Each id is re-registered with the factory data it already has, read back through
        // getData, so only the class changes.
        Map.of("model_fracture", ModelFractureActionClip.class, "block_destruction", PhysicsBlockDestructionActionClip.class,
            "ragdoll_proxy", ModelRagdollProxyActionClip.class, "block_animation", BlockAnimationActionClip.class).forEach((id, clazz) ->
        {
            Link link = Link.create("bbstools:" + id);
            BBSMod.getFactoryActionClips().register(link, clazz, BBSMod.getFactoryActionClips().getData(link));
        });
    }

    /**
     * Builds a clip from its bare id; the "bbstools:" prefix must match the one restore uses.
     */
    static Clip create(String id)
    {
        return BBSMod.getFactoryActionClips().create(Link.create("bbstools:" + id));
    }

    @Test
    void panelRegistrationBindsTheActionIdsToTheClientClipsAndTheirPanels() throws Exception
    {
        // The film is opened before the event because its cameraEditor is needed to host the
        // panels built at the end.
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "addon_film");

        new BBSToolsAddon().onRegisterDashboardPanels(new RegisterDashboardPanelsEvent(Bedienung.dashboard()));

        Clip fracture = create("model_fracture");
        assertEquals(LegacyActionClips.Fracture.class, fracture.getClass());
        // This checks that duplicating a clip keeps the client class, not only creating it through
        // the factory.
        assertEquals(LegacyActionClips.Fracture.class, fracture.copy().getClass(), "copies stay the client clip");
        assertTrue(UIClip.createPanel(fracture, panel.cameraEditor) instanceof UIModelFractureClip);
        assertTrue(UIClip.createPanel(create("block_destruction"), panel.cameraEditor) instanceof UIPhysicsBlockDestructionClip);
    }
}
