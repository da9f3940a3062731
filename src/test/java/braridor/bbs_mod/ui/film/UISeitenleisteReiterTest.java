/*
 * Drives the film viewport's sidebar through simulated input. Each test builds a fresh film with
 * one replay at GUI scale 1 and opens a tab with `reiter`. It then clicks, drags or types into
 * named NanoVG zones and checks the film data or BBSSettings values that result. `reiter` unfolds
 * the sidebar when it has no tab buttons, activates the named tab and ticks once before returning
 * the tab's content. `ziehen` turns a zone's centre into a press, a move and a release. `back`
 * deactivates open tabs, ends flight and recording, closes menus, restores the three video
 * settings and returns to scale 2, so no state leaks into the next test.
 */
package braridor.bbs_mod.ui.film;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.selladex.nano.NanoFlaeche;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.utils.FFMpegUtils;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sidebar tabs of the film viewport (Outliner, Properties, Render) and the flying camera
 * written into the camera clip.
 */
class UISeitenleisteReiterTest
{
    UIDashboard dashboard;
    UIFilmPanel panel;
    /**
     * Captured when the test instance is created, before any test body changes the settings, so
     * `back` can write width, height and frame rate back in this order.
     */
    int[] video = {BBSSettings.videoWidth.get(), BBSSettings.videoHeight.get(), BBSSettings.videoFrameRate.get()};

    @BeforeEach
    void filmWithReplay() throws Exception
    {
        this.dashboard = Bedienung.dashboard();
        this.panel = Bedienung.neuerFilm(this.dashboard, "reiter_film");
        this.panel.replayEditor.replaysList.replays.addReplay();
        // Set only after the film and its replay exist; the zone points the tests click are
        // measured at this scale, and `back` puts the scale back to 2.
        UIZeitleisteNanoTest.guiScale(1);
    }

    @AfterEach
    void back()
    {
        // Every tab still marked active is clicked once, the inverse of `reiter`, which clicks
        // only inactive ones.
        for (UIReiterKnopf tab : this.panel.preview.seitenleiste.getChildren(UIReiterKnopf.class))
        {
            if (tab.aktiv)
            {
                Bedienung.klick(tab);
            }
        }

        this.panel.setFlight(false);
        // Called unconditionally, whether or not the test started a recording.
        this.panel.recorder.stopRecording(true);
        this.dashboard.context.closeContextMenu();
        BBSSettings.videoWidth.set(this.video[0]);
        BBSSettings.videoHeight.set(this.video[1]);
        BBSSettings.videoFrameRate.set(this.video[2]);
        UIZeitleisteNanoTest.guiScale(2);
    }

    /** Unfolds the sidebar with its "<" handle if needed, then opens the tab; returns its content. */
    <T extends UIElement> T reiter(String name, Class<T> inhalt)
    {
        UISeitenleiste leiste = this.panel.preview.seitenleiste;

        // The fold state is read from the children: an empty list of UIReiterKnopf means folded,
        // and the first UIButton child is clicked to unfold.
        if (leiste.getChildren(UIReiterKnopf.class).isEmpty())
        {
            Bedienung.klick(leiste.getChildren(UIButton.class).get(0));
        }

        for (UIReiterKnopf tab : leiste.getChildren(UIReiterKnopf.class))
        {
            // Only an inactive tab with exactly this label is clicked, so asking for the tab that
            // is already open leaves it open instead of clicking it again; a misspelt name clicks
            // nothing.
            if (tab.beschriftung().equals(name) && !tab.aktiv)
            {
                Bedienung.klick(tab);
            }
        }

        // One tick before the lookup, so that the content of the tab just opened is among the
        // sidebar's children.
        Main.input("tick 1");

        // The first child of the requested class; if there is none, get(0) throws.
        return leiste.getChildren(inhalt).get(0);
    }

    /** Drags a NanoVG field zone to the right by that many window pixels. */
    static void ziehen(UIElement leiste, String zone, int dx) throws ReflectiveOperationException
    {
        // Fraction 0.5 takes the middle across the zone, as 0.97 in the outliner test takes its
        // right edge.
        int[] p = Bedienung.zonenPunkt(leiste, zone, 0.5F);

        // Press, move and release share one y, so only the horizontal distance dx reaches the
        // field; a negative dx drags left, as the range test does with -80.
        Main.input("click " + p[0] + " " + p[1]);
        Main.input("move " + (p[0] + dx) + " " + p[1]);
        Main.input("release " + (p[0] + dx) + " " + p[1]);
    }

    List<Replay> replays()
    {
        // Read fresh on each call, so assertions see replays added or removed through the UI.
        return this.panel.getData().replays.getList();
    }

    @Test
    void outlinerAddsMutesRenamesAndDeletesReplays() throws Exception
    {
        UIOutlinerNano outliner = this.reiter("Outliner", UIOutlinerNano.class);

        // The "neu" zone adds a second replay, counted after a tick.
        Bedienung.zone(outliner, "neu");
        Main.input("tick 1");
        assertEquals(2, this.replays().size());

        /* Rows: film, camera, replay 1, replay 2; the eye at the right edge mutes */
        int[] auge = Bedienung.zonenPunkt(outliner, "zeile3", 0.97F);

        // A left click on the eye of row 3, counted from zero (replay 2, list index 1), turns its
        // enabled flag off.
        Bedienung.klick(auge[0], auge[1]);
        assertFalse(this.replays().get(1).enabled.get());

        // The same point clicked with the trailing 1 opens the context menu from which Rename...
        // is chosen; the typed name is confirmed with Enter.
        Main.input("click " + auge[0] + " " + auge[1] + " 1");
        Bedienung.waehle(this.dashboard, "Rename...");
        Main.input("type Kran");
        Main.input("key ENTER");
        assertEquals("Kran", this.replays().get(1).getName());

        Main.input("tick 1");
        // Clicking the row selects replay 2, and Delete removes it, leaving one replay.
        Bedienung.zone(outliner, "zeile3");
        Main.input("key DELETE");
        assertEquals(1, this.replays().size());
    }

    @Test
    void deleteAfterSwitchingTheOutlinerModeRemovesTheSelectedReplay() throws Exception
    {
        UIOutlinerNano outliner = this.reiter("Outliner", UIOutlinerNano.class);

        Bedienung.zone(outliner, "neu");
        Main.input("tick 1");
        Replay zweites = this.replays().get(1);

        /* Rows: film, camera, replay 1, replay 2; "Replays only" drops the camera row */
        Bedienung.zone(outliner, "zeile2");
        Bedienung.zone(outliner, "etyp");
        Main.input("tick 1");
        // The mode chosen here leaves the camera row out, so the rows shift; Delete must still hit
        // the replay selected before the switch.
        Bedienung.zone(outliner, "editorwahl1");
        Main.input("tick 1");
        Main.input("key DELETE");
        // Only the second replay, kept in `zweites`, may remain.
        assertEquals(List.of(zweites), this.replays());
    }

    @Test
    void switchingTabsFreesTheTextureOfTheTabLeft() throws Exception
    {
        UIOutlinerNano outliner = this.reiter("Outliner", UIOutlinerNano.class);
        // Private fields are read by reflection: the outliner's NanoFlaeche, then that surface's
        // Texture.
        Field flaeche = UIOutlinerNano.class.getDeclaredField("flaeche");
        Field textur = NanoFlaeche.class.getDeclaredField("textur");

        flaeche.setAccessible(true);
        textur.setAccessible(true);

        Texture gemalt = (Texture) textur.get(flaeche.get(outliner));

        // Valid while the Outliner tab is open; opening Properties must release it, which isValid
        // then reports as false.
        assertTrue(gemalt.isValid());
        this.reiter("Properties", UIPropertiesNano.class);
        assertFalse(gemalt.isValid());
    }

    @Test
    void draggingAPropertiesFieldInsertsAKeyframeAtThePlayhead() throws Exception
    {
        UIPropertiesNano properties = this.reiter("Properties", UIPropertiesNano.class);
        Replay replay = this.replays().get(0);

        // The playhead is set to tick 5 before the drag, and the new keyframe must land on that
        // tick.
        this.panel.setCursor(5);
        ziehen(properties, "feld:x", 20);

        assertEquals(1, replay.keyframes.x.getKeyframes().size());
        assertEquals(5, replay.keyframes.x.getKeyframes().get(0).getTick());
        assertTrue(replay.keyframes.x.interpolate(5, 0D) > 0D);
    }

    @Test
    void renderTabSetsTheOutputAndStartsTheNativeExport() throws Exception
    {
        this.panel.getData().camera.addClip(new TrackerClip());
        // Known start values: width 1920 and 60 fps. A 5 pixel drag on fps gives 65 (one per
        // pixel), and a 3 pixel drag on the x resolution gives 1926 (two per pixel).
        BBSSettings.videoWidth.set(1920);
        BBSSettings.videoFrameRate.set(60);

        UIRenderReiterNano render = this.reiter("Render", UIRenderReiterNano.class);
        ziehen(render, "feld:fps", 5);
        ziehen(render, "feld:resx", 3);
        assertEquals(65, BBSSettings.videoFrameRate.get());
        assertEquals(1926, BBSSettings.videoWidth.get());

        /* The button sits at the foot of the tab, below the fold: scrolled into view */
        UIScrollView roll = (UIScrollView) render.getParent();
        // Scrolling by -10 at the scroll view's centre moves the content so the render button
        // comes into view.
        Main.input("scroll " + roll.area.mx() + " " + roll.area.my() + " -10");

        int[] knopf = Bedienung.zonenPunkt(render, "render", 0.5F);
        Field status = UIRenderReiterNano.class.getDeclaredField("nativStatus");

        status.setAccessible(true);
        // The zone point does not account for scrolling, so the current scroll offset is
        // subtracted from y to click where the button is drawn.
        Bedienung.klick(knopf[0], knopf[1] - (int) roll.scroll.getScroll());
        // `nativStatus` is static, hence get(null); the expected text follows whether ffmpeg is
        // found, so the test holds on either machine.
        assertEquals(FFMpegUtils.checkFFMPEG() ? "Exporting (BBS) ..." : "ffmpeg not found — see BBS settings", status.get(null));
        // Cleared because the static status would otherwise remain for later tests.
        status.set(null, "");
    }

    @Test
    void exportFieldsStayWithinTheirRanges() throws Exception
    {
        UIRenderReiterNano render = this.reiter("Render", UIRenderReiterNano.class);

        // From 12 fps, an 80 pixel drag left at one per pixel would reach -68; the field stops at
        // 10.
        BBSSettings.videoFrameRate.set(12);
        ziehen(render, "feld:fps", -80);
        assertEquals(10, BBSSettings.videoFrameRate.get());
    }

    @Test
    void flyingWritesTheCameraIntoTheEditedTrackerUntilTheFlightStops() throws Exception
    {
        TrackerClip clip = new TrackerClip();

        this.panel.getData().camera.addClip(clip);
        this.panel.cameraEditor.pickClip(clip);
        Bedienung.zone(this.panel.preview.werkzeuge, "Fly mode");
        assertTrue(this.panel.isFlying());

        // W is held for 150 ms of wall-clock time, then one tick; the flight movement lands in the
        // picked clip's offset as z = 0.5.
        Main.input("key W");
        Thread.sleep(150);
        Main.input("tick 1");

        Point offset = clip.offset.get();

        assertEquals(0.5D, offset.z, 1E-6);

        // Toggling Fly mode again ends flight; the same W and tick then leave the offset at 0.5,
        // so the camera is written into the clip only while flying.
        Bedienung.zone(this.panel.preview.werkzeuge, "Fly mode");
        Main.input("key W");
        Thread.sleep(150);
        Main.input("tick 1");
        assertFalse(this.panel.isFlying());
        assertEquals(0.5D, clip.offset.get().z, 1E-6);
    }
}
