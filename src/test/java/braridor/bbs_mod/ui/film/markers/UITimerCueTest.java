/*
 * Drives a fresh film panel through simulated clicks and text input commands to place a 3D timer,
 * then edits, validates and deletes it from the Timers sidebar tab. It checks the film's timer cue
 * list and the two endpoint replays each cue owns. The setup folds the sidebar so clicks reach the
 * viewport. place() must set stone blocks on the camera ray before its two viewport clicks,
 * because a click that finds no surface leaves the tool waiting. Controls inside the tab are
 * reached through klick, which scrolls them into view and corrects the click point for the scroll
 * offset, and through tippe, which replaces a field's text and commits it.
 */
package braridor.bbs_mod.ui.film.markers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.TimerCue;
import braridor.bbs_mod.film.markers.TimerCueActions;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.UIReiterKnopf;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.UIScrollView;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.ui.framework.elements.utils.UIText;
import braridor.bbs_mod.ui.utils.Area;

import net.minecraft.client.main.Main;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The 3D timer of the film viewport: placed with two clicks, edited in the "Timers" sidebar tab.
 */
class UITimerCueTest
{
    UIDashboard dashboard;
    UIFilmPanel panel;

    @BeforeEach
    void newFilm() throws Exception
    {
        this.dashboard = Bedienung.dashboard();
        this.panel = Bedienung.neuerFilm(this.dashboard, "timer_film");

        /* Sidebar folded in: the viewport is free for the clicks */
        for (UIReiterKnopf tab : this.panel.preview.seitenleiste.getChildren(UIReiterKnopf.class))
        {
            // Only active tabs are clicked, since a click toggles a tab and the goal is every tab
            // folded.
            if (tab.aktiv)
            {
                Bedienung.klick(tab);
            }
        }
    }

    Film film()
    {
        return this.panel.getData();
    }

    UITimerCuePanel inspector()
    {
        // get(0) throws if the sidebar holds no UITimerCuePanel child.
        return this.panel.preview.seitenleiste.getChildren(UITimerCuePanel.class).get(0);
    }

    static String text(UIText element) throws ReflectiveOperationException
    {
        // The private field is read by reflection and its IKey resolved to a string, so a renamed
        // field or a non-IKey value fails the test with an exception.
        Field field = UIText.class.getDeclaredField("text");

        field.setAccessible(true);

        return ((IKey) field.get(element)).get();
    }

    /** Stone 5.5 blocks out along the camera's ray through this viewport point. */
    void stone(int x, int y)
    {
        Area vp = this.panel.preview.getViewport();
        Camera camera = this.panel.getCamera();
        Vector3f o = new Vector3f();
        // The ray is scaled by 5.5 and shifted by the offset written into o and by the camera
        // position. Example: ray (0, 0, 1), o zero and the camera at (0.2, 64, 0.3) give p = (0.2,
        // 64, 5.8), so the stone lands in block (0, 64, 5).
        Vector3f p = camera.getMouseRay(x, y, vp.x, vp.y, vp.w, vp.h, o).mul(5.5F).add(o).add(camera.position.get(new Vector3f()));

        // Math.floor, unlike a plain int cast, picks the containing block for negative coordinates
        // too: -0.5 floors to -1 while the cast gives 0.
        Main.input("/setblock " + (int) Math.floor(p.x) + " " + (int) Math.floor(p.y) + " " + (int) Math.floor(p.z) + " stone");
    }

    /** "+ 3D Timer", then START and END clicked on two stones in the viewport. */
    TimerCue place()
    {
        Main.input("tick 1");
        Area vp = this.panel.preview.getViewport();

        // The two stones sit 40 pixels apart on the viewport's middle row, at the same points the
        // START and END clicks use below.
        stone(vp.mx(), vp.my());
        stone(vp.mx() + 40, vp.my());
        Bedienung.klick(UITimerPlacement.find(this.panel).create);
        Bedienung.klick(vp.mx(), vp.my());
        Bedienung.klick(vp.mx() + 40, vp.my());
        Main.input("tick 1");

        // The first cue is the new one because every test starts with an empty film.
        return this.film().timerCues.getList().get(0);
    }

    /** Clicks a control of the "Timers" tab, scrolled into view first. */
    void klick(UIElement element)
    {
        UIScrollView view = (UIScrollView) this.inspector().getParent();

        view.scroll.scrollIntoView(element.area.y - view.area.y, element.area.h);
        Main.input("tick 1");
        // element.area is in unscrolled content coordinates, so the current scroll is subtracted:
        // a control centred at y 300 with a scroll of 120 is clicked at y 180.
        Bedienung.klick(element.area.mx(), element.area.my() - (int) view.scroll.getScroll());
    }

    /** Click, clear, type, Enter. */
    void tippe(Runnable klick, String value)
    {
        klick.run();
        // 24 backspaces fully clear a field only if it holds at most 24 characters.
        for (int i = 0; i < 24; i++) Main.input("key BACKSPACE");
        Main.input("type " + value);
        Main.input("key ENTER");
    }

    Replay endpoint(TimerCue cue, boolean end)
    {
        return TimerCueActions.endpoint(this.film(), cue, end);
    }

    @Test
    void timerIsPlacedRenamedMovedAndDeleted()
    {
        this.panel.setCursor(10);
        TimerCue cue = place();
        Replay start = endpoint(cue, false);
        Replay end = endpoint(cue, true);

        // Start is the cursor tick and end comes 40 ticks later: cursor 10 gives 10 and 50, and
        // cursor 0 in endAtTheStartIsRefused gives an end of 40.
        assertEquals(List.of(10, 50), List.of(cue.startTick.get(), cue.endTick.get()));
        assertEquals(2, this.film().replays.getList().size());
        assertTrue(start.nurVorschau.get() && end.nurVorschau.get());
        // 4.98 is 0.02 short of the block boundary at 5, which is the point just off the face.
        assertEquals(4.98D, start.keyframes.z.interpolate(0).doubleValue(), 1e-6, "just off the stone's face");
        assertEquals(start, this.panel.replayEditor.getReplay(), "START is opened to be moved");

        UITimerCuePanel inspector = this.inspector();
        // The name spreads to three places: the cue, START's replay label with a START suffix, and
        // END's LabelForm text with END.
        tippe(() -> klick(inspector.fields.name), "Sprint");
        assertEquals("Sprint", cue.label.get());
        assertEquals("Sprint START", start.label.get());
        assertEquals("Sprint END", ((LabelForm) end.form.get()).text.get());

        klick(inspector.fields.selectEnd);
        assertEquals(end, this.panel.replayEditor.getReplay());
        UIKeyframes view = this.panel.replayEditor.keyframeEditor.view;
        UIKeyframeDopeSheet sheet = view.getDopeSheet();
        // Clicks the first dope-sheet track at tick 0's x, half a track height below its top, to
        // select END's keyframe so the keyframe editor shows its trackpads.
        Bedienung.klick(view.toGraphX(0), sheet.getDopeSheetY() + (int) (sheet.getTrackHeight() / 2));
        // Index 1 is the trackpad that the assertion below ties to the x channel.
        UITrackpad x = this.panel.replayEditor.keyframeEditor.editor.getChildren(UITrackpad.class).get(1);
        tippe(() -> Bedienung.klick(x), "7");
        assertEquals(7D, end.keyframes.x.interpolate(0).doubleValue(), 1e-6);
        // An empty error string means the moved pair is accepted.
        assertEquals("", TimerCueActions.error(this.film(), cue));

        ((UIScrollView) inspector.getParent()).scroll.scrollTo(0);
        Main.input("tick 1");
        int mx = inspector.list.area.mx();
        int my = inspector.list.area.y + inspector.list.scroll.scrollItemSize / 2;
        Main.input("click " + mx + " " + my + " 1");
        Main.input("release " + mx + " " + my + " 1");
        assertEquals(List.of("Show timer", "Delete timer pair"), Bedienung.menue(this.dashboard));
        Bedienung.waehle(this.dashboard, "Delete timer pair");
        assertEquals(0, this.film().timerCues.getList().size());
        // Deleting the pair also removes both endpoint replays.
        assertEquals(0, this.film().replays.getList().size());
    }

    @Test
    void endAtTheStartIsRefused() throws Exception
    {
        this.panel.setCursor(0);
        TimerCue cue = place();

        // An end of 0 is not after the start of 0, so the edit is refused: endTick keeps its
        // placed 40 and the status line shows the error.
        tippe(() -> klick(this.inspector().fields.end), "0");
        assertEquals(40, cue.endTick.get());
        assertEquals("ERROR: End must be after start", text(this.inspector().status));
    }

    @Test
    void openingAnotherTimersReplayClearsTheEditError() throws Exception
    {
        this.panel.setCursor(0);
        TimerCue first = place();

        // A second timer is created directly at tick 0, skipping the viewport clicks, and gets the
        // failing end edit below.
        this.inspector().createAt(0, new Point(0, 70, 0), new Point(3, 70, 0));
        tippe(() -> klick(this.inspector().fields.end), "0");
        assertEquals("ERROR: End must be after start", text(this.inspector().status));
        // Opening the first timer's START replay must select that timer in the list and clear the
        // stale error.
        this.panel.replayEditor.setReplay(endpoint(first, false));
        Main.input("tick 1");
        assertEquals(first, this.inspector().list.getCurrentFirst());
        assertFalse(text(this.inspector().status).startsWith("ERROR:"));
    }

    @Test
    void clickOnNoSurfaceKeepsPlacingAndEscapeCancels() throws Exception
    {
        UITimerPlacement tool = UITimerPlacement.find(this.panel);
        Area vp = this.panel.preview.getViewport();

        Bedienung.klick(tool.create);
        // Two pixels below the viewport's top edge the ray finds no block within 64 blocks, so the
        // tool reports this and keeps waiting.
        Bedienung.klick(vp.mx(), vp.y + 2);
        assertTrue(text(tool.getChildren(UIText.class).get(0)).startsWith("No surface at the cursor within 64 blocks"));
        // Escape cancels placement: the button returns to its idle label and no cue is added.
        Main.input("key ESCAPE");
        assertEquals("+ 3D Timer", tool.create.label.get());
        assertEquals(0, this.film().timerCues.getList().size());
    }

    @Test
    void endpointWithAnotherFormIsReportedAndNotDeleted() throws Exception
    {
        TimerCue cue = place();

        // With START wearing a ModelForm instead of a LabelForm, Remove is refused and names the
        // faulty endpoint, and the cue and both replays stay.
        endpoint(cue, false).form.set(new ModelForm());
        klick(this.inspector().fields.remove);
        assertEquals(1, this.film().timerCues.getList().size());
        assertEquals(2, this.film().replays.getList().size());
        assertEquals("ERROR: START replay must be enabled and use a Label form", text(this.inspector().status));
    }
}
