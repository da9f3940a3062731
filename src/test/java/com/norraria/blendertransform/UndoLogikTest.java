/*
 * Two tests cover undo. One toggles a light form's enabled flag in the form editor, then undoes
 * and redoes it with ctrl+Z and ctrl+Y. The other opens a batch and records undos from several UI
 * elements: those under the same editor share one collected uiAfter, while a separately built
 * panel and a recording made after the batch ends get their own. Teardown ends any open batch and
 * closes the editor.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.utils.undo.ValueChangeUndo;
import braridor.bbs_mod.ui.forms.editors.UIFormEditor;
import braridor.bbs_mod.ui.forms.editors.panels.UILightFormPanel;
import braridor.bbs_mod.utils.DataPath;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The form editor's undo, and the undo batch that memoizes its collects, called as their mixins would. */
class UndoLogikTest
{
    UIDashboard dashboard = Bedienung.dashboard();

    @AfterEach
    void schliessen()
    {
        // Ending the batch first means a failing test cannot leave one open for the next.
        MixinBruecke.rufe("UndoStapelLogik", "beende");
        this.dashboard.context.unfocus();
        this.dashboard.overlay.removeAll();
    }

    @Test
    void formEditorNimmtAenderungZurueck()
    {
        LightForm form = new LightForm();
        UIFormEditor editor = UIFormEditor.open(this.dashboard.context, form);
        UILightFormPanel seite = (UILightFormPanel) editor.editor.defaultPanel;

        Main.input("tick 1");
        // Traced: enabled starts true, the click turns it false, ctrl+Z brings back true and
        // ctrl+Y makes it false again.
        Bedienung.klick(seite.enabled);
        Main.input("key ctrl+Z");

        assertTrue(form.enabled.get());
        assertTrue(seite.enabled.getValue());
        // The first undo must carry a UI state captured after the change.
        assertNotNull(((ValueChangeUndo) editor.undoHandler.getUndoManager().getUndos().get(0)).uiAfter);

        Main.input("key ctrl+Y");
        assertEquals(false, form.enabled.get());
    }

    @Test
    void stapelSammeltJeWurzelEinmal()
    {
        UIFormEditor editor = UIFormEditor.open(this.dashboard.context, new LightForm());
        ValueChangeUndo a = neu();
        ValueChangeUndo b = neu();
        ValueChangeUndo fremd = neu();
        ValueChangeUndo danach = neu();

        MixinBruecke.rufe("UndoStapelLogik", "beginne");
        // a and b come from two elements of the same editor, so within the batch they get the
        // identical uiAfter object.
        MixinBruecke.rufe("UndoMemoLogik", "aufnehmen", a, editor.editor);
        MixinBruecke.rufe("UndoMemoLogik", "aufnehmen", b, editor.content);
        // A freshly built panel, not placed in the editor, is collected on its own.
        MixinBruecke.rufe("UndoMemoLogik", "aufnehmen", fremd, new UILightFormPanel(editor.editor));
        MixinBruecke.rufe("UndoStapelLogik", "beende");
        // Recorded after the batch ended, so this undo is collected anew even though it uses the
        // same element as a.
        MixinBruecke.rufe("UndoMemoLogik", "aufnehmen", danach, editor.editor);

        assertSame(a.uiAfter, b.uiAfter);
        assertNotSame(a.uiAfter, fremd.uiAfter);
        assertNotSame(a.uiAfter, danach.uiAfter);
    }

    private static ValueChangeUndo neu()
    {
        // The path "x" and the values 1 and 2 do not matter; only uiAfter is inspected.
        return new ValueChangeUndo(new DataPath("x"), new IntType(1), new IntType(2));
    }
}
