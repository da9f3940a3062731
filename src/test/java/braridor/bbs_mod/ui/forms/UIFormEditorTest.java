/*
 * Checks that a light form is edited in a form editor, opened either directly or from the film
 * outliner's "Edit form..." entry, and that a form of another kind goes to the Properties tab
 * instead. Both tests drive the shared dashboard by simulated input. The teardown clears its focus
 * and overlay so an editor left open by one test cannot catch the next test's clicks.
 */
package braridor.bbs_mod.ui.forms;

import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UIOutlinerNano;
import braridor.bbs_mod.ui.film.UIPropertiesNano;
import braridor.bbs_mod.ui.forms.editors.UIFormEditor;
import braridor.bbs_mod.ui.forms.editors.panels.UILightFormPanel;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A light form opens in its own editor (the light page first) and is edited there.
 */
class UIFormEditorTest
{
    /**
     * JUnit makes a new instance for each test, so this runs once per test; the overlay of the
     * dashboard it returns is what the teardown empties.
     */
    UIDashboard dashboard = Bedienung.dashboard();

    @AfterEach
    void schliessen()
    {
        this.dashboard.context.unfocus();
        this.dashboard.overlay.removeAll();
    }

    @Test
    void lichtFormWirdAufIhrerSeiteBearbeitet()
    {
        LightForm form = new LightForm();
        UILightFormPanel seite = (UILightFormPanel) UIFormEditor.open(this.dashboard.context, form).editor.defaultPanel;

        Main.input("tick 1");
        // The toggle flips once, so the false asserted below means a new LightForm starts enabled.
        Bedienung.klick(seite.enabled);
        Bedienung.klick(seite.level);
        // Two backspaces clear the level field before 7 is typed, so the result is 7 only if its
        // text was at most two characters; Enter commits it to form.level.
        Main.input("key BACKSPACE");
        Main.input("key BACKSPACE");
        Main.input("type 7");
        Main.input("key ENTER");

        assertFalse(form.enabled.get());
        assertEquals(7, form.level.get());
    }

    /** The outliner's "Edit form..." opens a light replay's form in its editor; a form without one is edited on the Properties tab. */
    @Test
    void editFormOeffnetDenEditorDerForm() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(this.dashboard, "form_film");
        LightForm licht = new LightForm();

        panel.replayEditor.replaysList.replays.addReplay();
        panel.replayEditor.getReplay().form.set(licht);
        panel.preview.seitenleiste.show("Outliner");
        Main.input("tick 1");

        /* Rows: film, camera, the replay */
        int[] zeile = Bedienung.zonenPunkt(panel.preview.seitenleiste.getChildren(UIOutlinerNano.class).get(0), "zeile2", 0.5F);

        Main.input("click " + zeile[0] + " " + zeile[1] + " 1");
        Bedienung.waehle(this.dashboard, "Edit form...");
        Main.input("tick 1");

        // get(0) throws, and so fails the test, if the menu entry opened no editor.
        UIFormEditor editor = this.dashboard.overlay.getChildren(UIFormEditor.class).get(0);

        Bedienung.klick(((UILightFormPanel) editor.editor.defaultPanel).enabled);
        assertFalse(licht.enabled.get());
        // Closed here so the emptiness check below cannot still see this editor.
        editor.close();

        panel.replayEditor.getReplay().form.set(new LabelForm());
        Main.input("click " + zeile[0] + " " + zeile[1] + " 1");
        Bedienung.waehle(this.dashboard, "Edit form...");
        Main.input("tick 1");

        // For a LabelForm the same entry opens no editor and the sidebar shows the Properties tab
        // instead.
        assertTrue(this.dashboard.overlay.getChildren(UIFormEditor.class).isEmpty());
        assertFalse(panel.preview.seitenleiste.getChildren(UIPropertiesNano.class).isEmpty());
    }
}
