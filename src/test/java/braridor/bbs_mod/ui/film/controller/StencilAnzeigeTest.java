package braridor.bbs_mod.ui.film.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import org.junit.jupiter.api.Test;

/**
 * The viewport's hover label: with Alt, the replay under the mouse is named unless it is the
 * picked one, which (like no Alt) falls through to the picked form's label.
 */
class StencilAnzeigeTest
{
    @Test
    void altNamesOnlyAnotherReplayUnderTheMouse() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();
        UIFilmPanel panel = Bedienung.neuerFilm(dashboard, "stencil_anzeige");

        panel.replayEditor.replaysList.replays.addReplay();
        panel.replayEditor.replaysList.replays.addReplay();

        int offset = 20;

        assertEquals(1, StencilAnzeige.beschriftung(dashboard.context, panel, true, offset + 1, offset, 0, null));
        assertEquals(-1, StencilAnzeige.beschriftung(dashboard.context, panel, true, offset, offset, 0, null));
        assertEquals(-1, StencilAnzeige.beschriftung(dashboard.context, panel, true, offset + 2, offset, 0, null));
        assertEquals(-1, StencilAnzeige.beschriftung(dashboard.context, panel, false, offset + 1, offset, 0, null));
    }
}
