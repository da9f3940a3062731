package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.BackgroundBaker;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.BaseFilmController;

/**
 * Merkt sich den aktiven Film-Controller fuer den {@link BackgroundBaker}.
 */
public final class BaseFilmControllerActiveStashLogik
{
    private BaseFilmControllerActiveStashLogik() {}

    /**
     * Setzt das Objekt als aktiven Controller, wenn es ein {@link BaseFilmController} ist.
     */
    public static void stashActive(Object zielObjekt)
    {
        // Any other object is ignored, and the active controller stays as it was.
        if (zielObjekt instanceof BaseFilmController controller)
        {
            BackgroundBaker.setActive(controller);
            BBSPerfConfig.liveReplayCount = controller.getEntities().size();

            return;
        }
    }
}
