/*
 * Tests the Nano timeline bar above the film panel's keyframe editor. Each test starts from a film
 * with one replay at GUI scale 1 with its channels expanded. The test switches the view to the
 * dope sheet from the title menu, types a channel search and picks a type filter, comparing the
 * titles of the visible sheets after each step. `guiScale` is static so the sidebar tests share
 * it. `back` clears the search and filter, drops focus and menus, and returns to scale 2.
 */
package braridor.bbs_mod.ui.film;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Nano timeline's bar over the film panel's timeline: channel search and the channel filter.
 */
class UIZeitleisteNanoTest
{
    UIDashboard dashboard;
    UIFilmPanel panel;

    /** At GUI scale 1 the bar is wide enough (in the window's pixels) for the search field. */
    static void guiScale(int scale)
    {
        Minecraft minecraft = Minecraft.getInstance();

        // After the scale changes, the open screen is initialised again with the new scaled width
        // and height so its layout matches, then a tick lets it settle.
        minecraft.getWindow().setGuiScale(scale);
        minecraft.gui.screen().init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        Main.input("tick 1");
    }

    @BeforeEach
    void filmWithReplay() throws Exception
    {
        this.dashboard = Bedienung.dashboard();
        this.panel = Bedienung.neuerFilm(this.dashboard, "nano_film");
        this.panel.replayEditor.replaysList.replays.addReplay();
        guiScale(1);
        // Expanded after the scale change, so the zones are measured on the final layout.
        Bedienung.spurenAufklappen(this.panel.replayEditor.keyframeEditor.view);
    }

    @AfterEach
    void back()
    {
        // A static search, so it must be emptied here or it would still narrow the channels in
        // later tests.
        ZeitleisteZweig.kanalSuche("");
        this.panel.replayEditor.filterWaehlen("all");
        this.dashboard.context.unfocus();
        this.dashboard.context.closeContextMenu();
        guiScale(2);
    }

    List<String> shown()
    {
        UIKeyframeDopeSheet dope = this.panel.replayEditor.keyframeEditor.view.getDopeSheet();

        // Titles of the sheets the dope sheet reports as visible, in sheet order.
        return dope.getSheets().stream().filter(dope::isVisible).map((s) -> s.title.get()).toList();
    }

    @Test
    void channelSearchAndTypeFilterNarrowTheChannels() throws Exception
    {
        Bedienung.zone(this.panel.zeitleisteNano, "titelklappe");
        Bedienung.waehle(this.dashboard, "Dope Sheet");
        Main.input("tick 1");
        Bedienung.zone(this.panel.zeitleisteNano, "kanalsuche");
        Main.input("type yaw");
        Main.input("tick 1");
        // "yaw" matches regardless of case, leaving exactly these three titles in this order.
        assertEquals(List.of("Yaw", "Head Yaw", "Body Yaw"), this.shown());

        Bedienung.zone(this.panel.zeitleisteNano, "kf-trichter");
        // The model filter combined with the still-typed "yaw" leaves no visible sheet.
        Bedienung.waehle(this.dashboard, "Model channels");
        assertEquals("model", this.panel.replayEditor.aktiverFilter());
        assertEquals(List.of(), this.shown());
    }
}
