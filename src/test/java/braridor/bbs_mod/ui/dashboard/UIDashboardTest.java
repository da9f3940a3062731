/*
 * Drives one dashboard through the host's text commands ("key", "click", "move", "release",
 * "tick", "type") and checks its pages, bar menus, film creation, status bar, overlay resizing and
 * command palette by reading widget fields, overlays, notifications and files.
 * Bedienung.dashboard() reuses the dashboard already on screen, so every test works on the same
 * instance. closeOverlays resets focus, menus and overlays after each test, and the chrome test
 * restores the layout it changes in its finally block. Film files go under run/config/bbs/films,
 * and each film's file is deleted before the film is created so that its name is free.
 */
package braridor.bbs_mod.ui.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import com.norraria.bbstools.client.ui.chrome.BBSToolsBrandHeader;
import com.norraria.bbstools.client.ui.chrome.BBSToolsPageNavigator;
import com.norraria.bbstools.client.ui.chrome.BBSToolsStatusBar;
import com.norraria.blendertransform.UiDashboardChromeLogik;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.panels.UIStatusleisteNano;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.input.list.UIStringList;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.morphing.UIMorphingPanel;
import braridor.bbs_mod.ui.utils.befehle.UIBefehlsPalette;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The dashboard opened from its key, its top bar, status bar and command palette, through the
 * host's key and mouse input.
 */
class UIDashboardTest
{
    @AfterEach
    void closeOverlays()
    {
        // The null check covers a run in which no dashboard exists yet, so there is nothing to
        // reset.
        UIDashboard dashboard = BBSModClient.getDashboardIfCreated();

        if (dashboard != null)
        {
            // The dashboard outlives the test, so a focused field, open menu or overlay left
            // behind would take the next test's keys and clicks; all three are cleared here.
            dashboard.context.unfocus();
            dashboard.context.closeContextMenu();
            dashboard.overlay.removeAll();
        }
    }

    static UIOverlayPanel overlay(UIDashboard dashboard)
    {
        List<UIOverlay> overlays = dashboard.overlay.getChildren(UIOverlay.class);

        // Overlays stack in child order, so the last one is the topmost; null when none is open,
        // which the tests use to check that a prompt has closed.
        return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1).getPanel();
    }

    /**
     * Unlike Bedienung.neuerFilm, this removes only the film's .json, not its undo file; the top
     * bar's "tbneu" zone opens the name prompt and Enter confirms the typed name.
     */
    static UIFilmPanel newFilm(UIDashboard dashboard, String name) throws Exception
    {
        new File("run/config/bbs/films/" + name + ".json").delete();
        Bedienung.zone(dashboard.topbar, "tbneu");
        // One tick lets the name prompt appear before the name is typed into it.
        Main.input("tick 1");
        Main.input("type " + name);
        Main.input("key ENTER");

        return dashboard.getPanel(UIFilmPanel.class);
    }

    @Test
    void opensFromItsKeyAndClosesWithEscape()
    {
        UIDashboard dashboard = Bedienung.dashboard();

        assertInstanceOf(UIFilmPanel.class, dashboard.panels.panel);
        // The order matters: the top bar's tab zones "reiter0" and "reiter1" follow it, so index 1
        // is the morphing page.
        assertEquals(List.of("Films", "Morphing"), dashboard.panels.getNames());

        // Escape takes the dashboard off screen; key 0 must then bring back the very same instance
        // rather than a new one.
        Main.input("key ESCAPE");
        assertFalse(UIScreen.getCurrentMenu() instanceof UIDashboard);

        Main.input("key 0");
        assertSame(dashboard, UIScreen.getCurrentMenu(), "the same dashboard comes back");
    }

    @Test
    void topBarOpensItsMenus() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();

        // Each bar menu is checked and then closed with Escape before the next one is opened.
        Bedienung.zone(dashboard.topbar, "tbmFile");
        assertEquals(List.of("Film", "New Film", "Open Film...", "Save", "Preferences..."), Bedienung.menue(dashboard));
        Main.input("key ESCAPE");

        Bedienung.zone(dashboard.topbar, "tbmEdit");
        assertEquals(List.of("Undo", "Redo"), Bedienung.menue(dashboard));
        Main.input("key ESCAPE");

        Bedienung.zone(dashboard.topbar, "tbmWindow");
        assertTrue(Bedienung.menue(dashboard).contains("Reset Layout"));
        Bedienung.waehle(dashboard, "Toggle Viewport Fullscreen");
        // "Toggle Viewport Fullscreen" maximises the film panel; the layout is reset straight
        // after so that later tests on the shared dashboard see the normal layout.
        assertTrue(dashboard.getPanel(UIFilmPanel.class).istMaximiert());
        dashboard.getPanel(UIFilmPanel.class).layoutZuruecksetzen();
    }

    @Test
    void everyPageHasATabThatShowsIt() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();

        // One tick between the two tab clicks lets the morphing page settle before switching back.
        Bedienung.zone(dashboard.topbar, "reiter1");
        assertInstanceOf(UIMorphingPanel.class, dashboard.panels.panel);
        Main.input("tick 1");
        Bedienung.zone(dashboard.topbar, "reiter0");
        assertInstanceOf(UIFilmPanel.class, dashboard.panels.panel);
    }

    @Test
    void aPageClickInTheChromesNavigatorShowsThatPanel()
    {
        UIDashboard dashboard = Bedienung.dashboard();

        /* UIDashboardChromeMixin's body, taken out again below */
        UiDashboardChromeLogik.injectChrome(dashboard, dashboard.main);
        // The resize lays out the injected chrome, so the navigator has an area before it is
        // clicked.
        dashboard.main.resize();

        try
        {
            BBSToolsPageNavigator navigator = dashboard.main.getChildren(BBSToolsPageNavigator.class).get(0);

            // The morphing page is shown first, so only a click that hits the films entry can make
            // the film panel current.
            dashboard.panels.setPanel(dashboard.getPanel(UIMorphingPanel.class));
            // 14 px right and 11 px down from the navigator's corner is the point this test
            // expects to hit the films entry.
            Bedienung.klick(navigator.area.x + 14, navigator.area.y + 11);
            assertInstanceOf(UIFilmPanel.class, dashboard.panels.panel, "the films page");
        }
        finally
        {
            // All three injected chrome elements are removed, and the panels are pinned again
            // below the top bar: y at TOPBAR_HEIGHT, full width and full height less the top and
            // status bars.
            dashboard.main.getChildren(BBSToolsBrandHeader.class).forEach(BBSToolsBrandHeader::removeFromParent);
            dashboard.main.getChildren(BBSToolsPageNavigator.class).forEach(BBSToolsPageNavigator::removeFromParent);
            dashboard.main.getChildren(BBSToolsStatusBar.class).forEach(BBSToolsStatusBar::removeFromParent);
            dashboard.panels.resetFlex().relative(dashboard.main).y(UIDashboard.TOPBAR_HEIGHT).w(1F).h(1F, -(UIDashboard.TOPBAR_HEIGHT + UIDashboard.STATUSBAR_HEIGHT));
            dashboard.panels.setPanel(dashboard.getPanel(UIFilmPanel.class));
            dashboard.main.resize();
        }
    }

    @Test
    void newFilmIsCreatedSavedAndShown() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();
        UIFilmPanel panel = newFilm(dashboard, "dashboard_film");

        // The new film carries the typed id, is written to disk at once and the name prompt has
        // closed.
        assertEquals("dashboard_film", panel.getData().getId());
        assertTrue(new File("run/config/bbs/films/dashboard_film.json").isFile());
        assertEquals(null, overlay(dashboard), "the name prompt closes");

        // The same name a second time must be refused: the newest notification says the film
        // exists already.
        Bedienung.zone(dashboard.topbar, "tbneu");
        Main.input("tick 1");
        Main.input("type dashboard_film");
        Main.input("key ENTER");
        assertTrue(dashboard.context.notifications.get(dashboard.context.notifications.size() - 1).message().get().contains("exists already"));
    }

    @Test
    void statusBarFollowsTheAreaUnderTheMouse() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();
        UIFilmPanel panel = newFilm(dashboard, "status_film");
        // The status bar's text sits in a private field, read here by reflection; it is
        // pipe-separated and begins with the film id, then 0, then the name of the area clicked.
        Field stand = UIStatusleisteNano.class.getDeclaredField("stand");

        stand.setAccessible(true);
        Bedienung.klick(panel.cameraEditor.clips);
        // A tick lets the status bar pick up the area under the mouse after the click.
        Main.input("tick 1");
        assertTrue(((String) stand.get(dashboard.statusbar)).startsWith("status_film|0|clips|"), (String) stand.get(dashboard.statusbar));

        Bedienung.klick(panel.replayEditor.replaysList.outliner);
        Main.input("tick 1");
        assertTrue(((String) stand.get(dashboard.statusbar)).contains("|outliner|"));
    }

    @Test
    void gripDraggedPastTheCornerKeepsTheTitleBar()
    {
        UIDashboard dashboard = Bedienung.dashboard();
        UIOverlayPanel panel = new UIOverlayPanel(IKey.raw("Grip")).resizable();

        UIOverlay.addOverlay(dashboard.context, panel, 200, 120);
        Main.input("tick 1");
        // Press 3 px inside the bottom-right corner of a resizable 200 by 120 panel to grab its
        // grip, then drag to 40 px beyond its top-left corner.
        Main.input("click " + (panel.area.ex() - 3) + " " + (panel.area.ey() - 3));
        Main.input("move " + (panel.area.x - 40) + " " + (panel.area.y - 40));
        Main.input("tick 1");
        Main.input("release " + (panel.area.x - 40) + " " + (panel.area.y - 40));
        // Dragged past the corner, the panel stops at its smallest size: TITLE_HEIGHT wide and
        // TITLE_HEIGHT + 8 high, so the title bar stays.
        assertEquals(UIOverlayPanel.TITLE_HEIGHT, panel.area.w);
        assertEquals(UIOverlayPanel.TITLE_HEIGHT + 8, panel.area.h);
    }

    @Test
    void paletteRunsTheChosenActionAndNothingForAnUnknownSearch() throws Exception
    {
        UIDashboard dashboard = Bedienung.dashboard();

        newFilm(dashboard, "palette_film");
        // F3 opens the command palette as the topmost overlay.
        Main.input("key F3");
        UIOverlayPanel palette = overlay(dashboard);
        assertInstanceOf(UIBefehlsPalette.class, palette);

        UITextbox search = palette.getChildren(UITextbox.class).get(0);
        UIStringList list = palette.getChildren(UIStringList.class).get(0);
        Bedienung.klick(search);
        // "zzzz" matches no action, so the list is empty and Enter leaves the same palette open.
        Main.input("type zzzz");
        assertTrue(list.getList().isEmpty());
        Main.input("key ENTER");
        assertSame(palette, overlay(dashboard), "nothing ran, the palette stays");

        // The text is cleared directly rather than typed away; "save" then yields at least one
        // entry.
        search.setText("");
        Main.input("type save");
        assertFalse(list.getList().isEmpty());
        // The count taken before Enter is the index of the notification that running the action
        // adds.
        int notes = dashboard.context.notifications.size();
        Main.input("key ENTER");
        assertNotNull(dashboard.context.notifications);
        assertEquals(null, overlay(dashboard));
        // Running the action closes the palette and saves the current film, which reports "Saved
        // palette_film".
        assertEquals("Saved palette_film", dashboard.context.notifications.get(notes).message().get());
    }
}
