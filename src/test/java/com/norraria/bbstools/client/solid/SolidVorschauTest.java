package com.norraria.bbstools.client.solid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The solid preview: a live view of the world pass only, never in an export. */
class SolidVorschauTest
{
    private final boolean fastPath = BBSPerfConfig.ENABLE_FAST_PATH;
    private final boolean world = BBSRendering.renderingWorld;

    @AfterEach
    void restore()
    {
        BBSSettings.solidPreview.set(false);
        BBSPerfConfig.ENABLE_FAST_PATH = this.fastPath;
        BBSRendering.renderingWorld = this.world;
        BBSRendering.setCustomSize(false);
    }

    @Test
    void onInTheWorldPassOffOnceAnExportIsAboutToStart()
    {
        Bedienung.dashboard();
        BBSSettings.solidPreview.set(true);
        BBSPerfConfig.ENABLE_FAST_PATH = true;
        assertFalse(SolidVorschau.aktiv(), "not outside the world pass");

        BBSRendering.renderingWorld = true;
        assertTrue(SolidVorschau.aktiv());

        /* The video size applied for the export, the recorder not yet running */
        UIFilmPanel.applyExportSizeToBBS();
        assertFalse(SolidVorschau.aktiv());
    }
}
