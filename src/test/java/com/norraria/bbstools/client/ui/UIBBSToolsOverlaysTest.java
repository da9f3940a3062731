/*
 * Drives the companion's dashboard overlays through clicks and typed input: settings, the optimize
 * menu, undo history, launch pad and replay dock. Most tests open an overlay, run one tick so it
 * can lay out, then click its elements or coordinates inside their areas and check the static
 * state they change. The undo stack and the opened overlays are shared across tests, so each test
 * ends by unfocusing, removing every overlay and clearing the stack.
 */
package com.norraria.bbstools.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.norraria.bbstools.client.ui.launcher.UIBBSToolsLaunchPad;
import com.norraria.bbstools.client.ui.optimize.UIOptimizeOverlayPanel;
import com.norraria.bbstools.client.ui.overlay.BBSToolsOverlayHelper;
import com.norraria.bbstools.client.ui.replays.UIBBSReplayDock;
import com.norraria.bbstools.client.ui.settings.UIBBSToolsSettingsOverlay;
import com.norraria.bbstools.client.ui.theme.BBSToolsButton;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoEntry;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.norraria.bbstools.client.ui.undo.UIBBSToolsUndoOverlay;
import com.norraria.bbstools.config.BBSToolsConfig;
import com.norraria.bbstools.perf.BBSPerfHud;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.utils.Area;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The companion's overlays on the dashboard: settings, undo history, launch pad and replay dock.
 */
class UIBBSToolsOverlaysTest
{
    @AfterEach
    void closeOverlays()
    {
        UIDashboard dashboard = Bedienung.dashboard();

        dashboard.context.unfocus();
        dashboard.overlay.removeAll();
        BBSToolsUndoStack.clear();
    }

    @Test
    void gearOpensSettingsWhoseSliderAndResetSetTheTransparency() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();

        Bedienung.zone(dashboard.topbar, "tbsetup");
        UIBBSToolsSettingsOverlay settings = UIBBSToolsSettingsOverlay.getOpened();
        assertNotNull(settings);
        // One tick passes before the slider's area is read, because the click position is computed
        // from it.
        Main.input("tick 1");

        Area slider = settings.transparencySlider.area;
        // Clicking a quarter of the way across, at the vertical middle, sets the alpha to about
        // 0.25, within 0.03.
        Bedienung.klick(slider.x + slider.w / 4, slider.my());
        assertEquals(0.25F, BBSToolsTransparency.PANEL_BG_ALPHA, 0.03F);
        assertEquals(1, BBSToolsUndoStack.size(), "the change can be undone");

        Bedienung.klick(settings.resetTransparencyBtn);
        assertEquals(1F, BBSToolsTransparency.PANEL_BG_ALPHA, 1e-6F);

        // The shortcut closes settings and opens the undo history in its place.
        Bedienung.klick(settings.openUndoBtn);
        assertNull(UIBBSToolsSettingsOverlay.getOpened());
        assertNotNull(UIBBSToolsUndoOverlay.getOpened(), "the shortcut opens the undo history");
    }

    @Test
    void renderMenusOptimizeListsTheRegisteredFeaturesAndSwitchesThePerfHud() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();

        Bedienung.zone(dashboard.topbar, "tbmRender");
        Bedienung.waehle(dashboard, "Optimize");
        List<UIOverlay> overlays = dashboard.overlay.getChildren(UIOverlay.class);
        // The newest overlay is the last child, so its panel is the optimize panel just opened.
        UIOptimizeOverlayPanel optimize = (UIOptimizeOverlayPanel) overlays.get(overlays.size() - 1).getPanel();
        Main.input("tick 1");

        List<UIToggle> toggles = optimize.liste.getChildren(UIToggle.class);
        // Toggles appear in this order, so index 1 is the perf HUD.
        assertEquals(List.of("mipmap", "perfhud"), toggles.stream().map((t) -> t.label.get()).toList());

        try
        {
            Bedienung.klick(toggles.get(1));
            assertTrue(BBSPerfHud.ENABLED);
            assertTrue(BBSToolsConfig.gespeicherteFeatures().get("perfhud"), "remembered in the config");
            Bedienung.klick(toggles.get(1));
            assertFalse(BBSPerfHud.ENABLED);
        }
        finally
        {
            // The HUD flag is static, so it is reset even if an assertion fails.
            BBSPerfHud.ENABLED = false;
        }
    }

    @Test
    void undoHistoryUndoesRedoesJumpsAndClears()
    {
        Bedienung.dashboard();
        List<String> done = new ArrayList<>();

        for (String name : List.of("a", "b", "c"))
        {
            done.add(name);
            // Each entry undoes by removing its name and redoes by adding it back, so done mirrors
            // the stack.
            BBSToolsUndoStack.push(new BBSToolsUndoEntry(name, () -> done.remove(name), () -> done.add(name)));
        }

        UIBBSToolsUndoOverlay.open();
        UIBBSToolsUndoOverlay undo = UIBBSToolsUndoOverlay.getOpened();
        Main.input("tick 1");

        // Undo takes back the newest entry, c.
        Bedienung.klick(undo.undoBtn);
        assertEquals(List.of("a", "b"), done);
        Bedienung.klick(undo.redoBtn);
        assertEquals(List.of("a", "b", "c"), done);

        // A tick passes before the rows are read, so the list reflects the current stack.
        Main.input("tick 1");
        List<BBSToolsButton> rows = undo.undoList.getChildren(BBSToolsButton.class);
        // Clicking the third row rolls the history back until only a is done and one entry
        // remains.
        Bedienung.klick(rows.get(2));
        assertEquals(List.of("a"), done, "a row jumps back to its entry");
        assertEquals(1, BBSToolsUndoStack.size());

        Bedienung.klick(undo.clearBtn);
        // Clear empties both the undo side and the redo side.
        assertEquals(0, BBSToolsUndoStack.size() + BBSToolsUndoStack.redoSize());
    }

    @Test
    void launchPadListsTheSavedWorlds() throws Exception
    {
        Bedienung.dashboard();
        new File("run/saves/Alpha").mkdirs();
        new File("run/saves/Beta").mkdirs();
        // A plain file next to the two folders, which must not get a card.
        new File("run/saves/notes.txt").createNewFile();

        UIBBSToolsLaunchPad.open();
        // The cards list is private, so it is read through reflection.
        Field cards = UIBBSToolsLaunchPad.class.getDeclaredField("cards");
        cards.setAccessible(true);

        assertEquals(2, ((List<?>) cards.get(UIBBSToolsLaunchPad.getOpened())).size(), "folders only");
    }

    @Test
    void replayDockListsAndPicksTheOpenFilmsReplays()
    {
        UIDashboard dashboard = Bedienung.dashboard();
        UIFilmPanel panel = dashboard.getPanel(UIFilmPanel.class);
        // An old film file with this name is deleted first, so the new film can take the name.
        new File("run/config/bbs/films/dock_film.json").delete();
        panel.neuerFilm();
        Main.input("tick 1");
        // The new film's name dialog takes the typed name, and ENTER confirms it.
        Main.input("type dock_film");
        Main.input("key ENTER");

        Film film = panel.getData();
        Replay a = film.replays.addReplay();
        Replay b = film.replays.addReplay();
        a.label.set("alex");
        b.label.set("steve");

        UIBBSReplayDock.open();
        UIBBSReplayDock dock = BBSToolsOverlayHelper.getOpened(UIBBSReplayDock.class);
        Main.input("tick 1");
        assertEquals(List.of(a, b), dock.replays.getList());

        Area list = dock.replays.area;
        // Half an item below the end of the first row is the middle of the second row, which holds
        // b; with an item size of 20 that is y + 30.
        Bedienung.klick(list.x + 10, list.y + dock.replays.scroll.scrollItemSize + dock.replays.scroll.scrollItemSize / 2);
        assertSame(b, panel.replayEditor.getReplay());
        assertTrue(dock.replays.getCurrentFirst() == b);
    }
}
