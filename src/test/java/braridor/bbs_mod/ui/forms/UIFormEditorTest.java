package braridor.bbs_mod.ui.forms;

import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.forms.editors.UIFormEditor;
import braridor.bbs_mod.ui.forms.editors.panels.UILightFormPanel;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A light form opens in its own editor (the light page first) and is edited there.
 */
class UIFormEditorTest
{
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
        Bedienung.klick(seite.enabled);
        Bedienung.klick(seite.level);
        Main.input("key BACKSPACE");
        Main.input("key BACKSPACE");
        Main.input("type 7");
        Main.input("key ENTER");

        assertFalse(form.enabled.get());
        assertEquals(7, form.level.get());
    }
}
