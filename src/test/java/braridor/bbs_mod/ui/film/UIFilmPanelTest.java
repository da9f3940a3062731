/*
 * Exercises the film panel through the host's input lines on a fresh film named "panel_film" for
 * each test: camera and action clips, edge dragging, multi-clip edits, the dope sheet, markers,
 * saving and reloading, the undo history, the filter clip editor, menu texts and voice-over
 * recording. Positions are worked out from the widgets themselves, with ticks turned into window x
 * by toGraphX and layers into y by toLayerY, and results are read from the Film model the panel
 * holds. After each test, focus, context menus and overlays are cleared on the shared dashboard.
 * Tests that change the GUI scale or the timeline filter put them back in finally blocks.
 */
package braridor.bbs_mod.ui.film;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import braridor.bbs_mod.camera.clips.misc.FilterClip;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.filters.ColorFilter;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.audio.UIAudioRecorder;
import braridor.bbs_mod.ui.film.clips.UIFilterClip;
import braridor.bbs_mod.ui.film.clips.UITrackerClip;
import braridor.bbs_mod.ui.film.markers.UIMarkerPanel;
import braridor.bbs_mod.ui.film.utils.undo.UIUndoHistoryOverlay;
import braridor.bbs_mod.ui.film.utils.undo.UIUndoList;
import braridor.bbs_mod.ui.framework.elements.context.UISearchListContextMenu;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;
import braridor.bbs_mod.ui.utils.Label;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.utils.renderers.TimelineRulerRenderer;
import braridor.bbs_mod.utils.clips.Clip;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.clip.UIBlockAnimationClip;
import com.norraria.bbstools.client.clip.UIWorldSnapshotClip;
import com.norraria.bbstools.client.fracture.UIModelFractureClip;
import com.norraria.bbstools.client.fracture.UIModelRagdollProxyClip;
import com.norraria.bbstools.client.fracture.UIPhysicsBlockDestructionClip;
import com.norraria.bbstools.client.ragdoll.ActorRagdollProxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The film panel opened from the dashboard: clips, markers, undo, saving and reloading.
 */
class UIFilmPanelTest
{
    /**
     * Set anew before each test and used by every helper below.
     */
    UIDashboard dashboard;
    UIFilmPanel panel;

    @BeforeEach
    void newFilm() throws Exception
    {
        this.dashboard = Bedienung.dashboard();
        // neuerFilm deletes the film's saved file and undo journal first, so what an earlier test
        // saved under this id does not come back.
        this.panel = Bedienung.neuerFilm(this.dashboard, "panel_film");
    }

    @AfterEach
    void closeOverlays()
    {
        this.dashboard.context.unfocus();
        this.dashboard.context.closeContextMenu();
        this.dashboard.overlay.removeAll();
    }

    /**
     * Read from the panel on each call rather than kept, so it follows the data the panel holds
     * after pickData reloads the film.
     */
    Film film()
    {
        return this.panel.getData();
    }

    UIOverlayPanel overlay()
    {
        List<UIOverlay> overlays = this.dashboard.overlay.getChildren(UIOverlay.class);

        // The last overlay child is the topmost one; null when no overlay is open.
        return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1).getPanel();
    }

    /** Right-clicks the timeline at this tick on layer 0 and picks the clip type. */
    void addClip(String type, int tick)
    {
        UIClips clips = this.panel.cameraEditor.clips;
        int x = clips.toGraphX(tick);
        // 5 px into layer 0's row puts the click inside the row rather than on its border.
        int y = clips.toLayerY(0) + 5;

        // The trailing 1 makes this a right click, as in rightClick, which opens the add menu; the
        // clip type is then picked there by its label.
        Main.input("click " + x + " " + y + " 1");
        Main.input("release " + x + " " + y + " 1");
        Bedienung.waehle(this.dashboard, type);
    }

    @Test
    void clipsAreAddedCutAndRemovedWithUndo()
    {
        addClip("tracker", 0);
        List<Clip> list = this.film().camera.get();
        assertEquals(1, list.size());
        assertInstanceOf(TrackerClip.class, list.get(0));

        /* The companion's undo step, not the film's */
        Main.input("key ctrl+shift+Z");
        // The film's own clip list is untouched by ctrl+shift+Z: still one clip. ctrl+Z then
        // removes it and ctrl+Y brings it back.
        assertEquals(1, this.film().camera.get().size());
        Main.input("key ctrl+Z");
        assertEquals(0, this.film().camera.get().size());
        Main.input("key ctrl+Y");
        assertEquals(1, this.film().camera.get().size());

        Clip clip = this.film().camera.get().get(0);
        // Worked cut: a clip at tick 0 lasting 40, cut at cursor 10, gives one clip at tick 0
        // lasting 10 and one at tick 10 lasting 30.
        clip.duration.set(40);
        this.panel.setCursor(10);
        this.panel.cameraEditor.clips.pickClip(clip);
        this.panel.cameraEditor.clips.cut();
        assertEquals(List.of(0, 10), this.film().camera.get().stream().map((c) -> c.tick.get()).toList());
        assertEquals(List.of(10, 30), this.film().camera.get().stream().map((c) -> c.duration.get()).toList());

        // Removing the selection leaves one of the two pieces, and one ctrl+Z restores both.
        this.panel.cameraEditor.clips.removeSelected();
        assertEquals(1, this.film().camera.get().size());
        Main.input("key ctrl+Z");
        assertEquals(2, this.film().camera.get().size());
    }

    /** A clip's right edge dragged 10 ticks on makes it 10 ticks longer; the edge guard lets a drag with a payload through. */
    @Test
    void clipEdgeIsDraggedWithItsPayload()
    {
        UIClips clips = this.panel.cameraEditor.clips;

        addClip("tracker", 0);
        Clip clip = this.film().camera.get().get(0);
        int duration = clip.duration.get();
        // 2 px left of the clip's right end lands on its edge grip.
        int x = clips.toGraphX(duration) - 2;
        int y = clips.toLayerY(0) + 5;

        /* UIClipsDragEdgeCrashFixMixin: nothing grabbed, the edge drag is cancelled */
        assertEquals(true, MixinBruecke.rufe("UIClipsDragEdgeGuardLogik", "abbrechen", clips));
        Main.input("click " + x + " " + y);
        // The move spans the pixel width of 10 ticks, toGraphX(10) - toGraphX(0), so the drag is
        // 10 ticks at any zoom.
        Main.input("move " + (x + clips.toGraphX(10) - clips.toGraphX(0)) + " " + y);
        assertEquals(false, MixinBruecke.rufe("UIClipsDragEdgeGuardLogik", "abbrechen", clips));
        Main.input("release " + (x + clips.toGraphX(10) - clips.toGraphX(0)) + " " + y);
        // Only the right edge moved: the duration grows by 10 and the start tick stays 0.
        assertEquals(duration + 10, clip.duration.get());
        assertEquals(0, clip.tick.get());
    }

    /** Shown by the timeline bar's channel filter "Action timeline", the picked replay's action clips are added, edited in their panels, undone and played. */
    @Test
    void actionClipsOfTheCompanionAreAddedToThePickedReplayAndEditedInTheirPanels() throws Exception
    {
        // The current GUI scale is kept so that the finally block can restore it after the test
        // sets it to 1.
        int scale = Minecraft.getInstance().getWindow().getGuiScale();

        // A replay is added so there is a picked replay to receive the action clips.
        this.panel.replayEditor.replaysList.replays.addReplay();
        UIZeitleisteNanoTest.guiScale(1);

        try
        {
            Replay replay = this.panel.replayEditor.getReplay();
            Bedienung.zone(this.panel.zeitleisteNano, "kf-trichter");
            Bedienung.waehle(this.dashboard, "Action timeline");
            Main.input("tick 1");
            // The action clip editor now shows and the replay's keyframe editor is hidden.
            assertTrue(this.panel.actionEditor.isVisible() && !this.panel.replayEditor.keyframeEditor.isVisible());

            UIClips clips = this.panel.actionEditor.clips;
            int x = clips.toGraphX(5);
            int y = clips.toLayerY(0) + 5;
            // Panel classes and type ids are paired by index: picking "bbstools:" + types[i] adds
            // the (i+1)-th action and shows panels[i] as the editor.
            List<Class<?>> panels = List.of(UIModelFractureClip.class, UIPhysicsBlockDestructionClip.class, UIWorldSnapshotClip.class, UIModelRagdollProxyClip.class, UIBlockAnimationClip.class);
            List<String> types = List.of("model_fracture", "block_destruction", "world_snapshot", "ragdoll_proxy", "block_animation");

            for (int i = 0; i < types.size(); i++)
            {
                rightClick(x, y);
                Bedienung.waehle(this.dashboard, "bbstools:" + types.get(i));
                assertEquals(i + 1, replay.actions.get().size());
                assertInstanceOf(panels.get(i), this.panel.actionEditor.panel);
            }

            Main.input("tick 1");
            // Index 4 is the last clip added, the block animation clip.
            Clip last = replay.actions.get().get(4);
            Bedienung.klick(this.panel.actionEditor.panel.duration);
            // Two backspaces clear the field's two-digit value, 40 as the undo below shows, before
            // 60 is typed.
            Main.input("key BACKSPACE");
            Main.input("key BACKSPACE");
            Main.input("type 60");
            Main.input("key ENTER");
            assertEquals(60, last.duration.get());

            // The first ctrl+Z restores the duration of 40; the second removes the block animation
            // clip, leaving four actions.
            Main.input("key ctrl+Z");
            assertEquals(40, this.film().replays.getList().get(0).actions.get().get(4).duration.get());
            Main.input("key ctrl+Z");
            assertEquals(4, this.film().replays.getList().get(0).actions.get().size());

            /* Played, the ragdoll proxy at tick 5 stands in for the replay's actor */
            int proxies = ActorRagdollProxy.liveProxyCount();

            this.panel.getController().createEntities();
            this.panel.togglePlayback();
            // Eight ticks of playback pass tick 5, where the ragdoll proxy clip starts.
            Main.input("tick 8");
            this.panel.togglePlayback();
            assertEquals(proxies + 1, ActorRagdollProxy.liveProxyCount());
        }
        finally
        {
            // The filter goes back to "all" so that later tests see the replay's keyframe editor
            // again.
            this.panel.replayEditor.filterWaehlen("all");
            UIZeitleisteNanoTest.guiScale(scale);
        }
    }

    @Test
    void cameraClipsAreDraggedInTheReplayTracks()
    {
        addClip("tracker", 0);
        Clip clip = this.film().camera.get().get(0);
        this.panel.replayEditor.replaysList.replays.addReplay();
        Main.input("tick 1");

        UIKeyframes view = this.panel.replayEditor.keyframeEditor.view;
        UIKeyframeDopeSheet sheet = view.getDopeSheet();
        // Half a track height below the top of the dope sheet is the middle of its first track,
        // where the camera clip is drawn.
        int y = sheet.getDopeSheetY() + (int) (sheet.getTrackHeight() / 2);
        // Grabbing at half the clip's duration hits its body rather than an edge, so the drag
        // moves it: 10 ticks to the right takes it from tick 0 to tick 10.
        int middle = clip.duration.get() / 2;

        Main.input("click " + view.toGraphX(middle) + " " + y);
        Main.input("move " + view.toGraphX(middle + 10) + " " + y);
        Main.input("release " + view.toGraphX(middle + 10) + " " + y);
        assertEquals(10, clip.tick.get());
    }

    @Test
    void typedFieldEditsEverySelectedClip()
    {
        addClip("tracker", 0);
        addClip("tracker", 30);
        List<Clip> list = this.film().camera.get();
        Clip anchor = list.get(1);
        List<Integer> before = list.stream().map((c) -> c.layer.get()).toList();

        // The first clip is added to the selection both before and after the anchor is picked, so
        // it is selected whatever pickClip does to the selection.
        this.panel.cameraEditor.clips.getSelection().add(list.get(0));
        this.panel.cameraEditor.pickClip(anchor);
        this.panel.cameraEditor.clips.getSelection().add(list.get(0));
        // The edit goes through the anchor's layer value and reaches every selected clip: both end
        // on layer 3, and one ctrl+Z puts back both earlier layers.
        this.panel.cameraEditor.editMultiple(anchor.layer, (v) -> v.set(3));

        assertEquals(List.of(3, 3), list.stream().map((c) -> c.layer.get()).toList());
        Main.input("key ctrl+Z");
        assertEquals(before, this.film().camera.get().stream().map((c) -> c.layer.get()).toList());

        /* The tracker panel's field of view, typed */
        UITrackerClip tracker = (UITrackerClip) this.panel.cameraEditor.panel;
        // The field of view field is scrolled to the top of the panel; its area keeps its
        // unscrolled position, so the scroll offset is subtracted from the click's y.
        tracker.panels.scroll.scrollTo(tracker.fov.area.y - tracker.panels.area.y);
        Main.input("tick 1");
        Bedienung.klick(tracker.fov.area.mx(), tracker.fov.area.my() - (int) tracker.panels.scroll.getScroll());
        // Two backspaces clear the field before 90 is typed; with both clips still selected, both
        // get a field of view of 90.
        Main.input("key BACKSPACE");
        Main.input("key BACKSPACE");
        Main.input("type 90");
        Main.input("key ENTER");
        assertEquals(List.of(90F, 90F), this.film().camera.get().stream().map((c) -> ((TrackerClip) c).fov.get()).toList());
    }

    @Test
    void dopeSheetAddsMovesAndRemovesKeyframesWithUndo()
    {
        this.panel.replayEditor.replaysList.replays.addReplay();
        Main.input("tick 1");
        Replay replay = this.panel.replayEditor.getReplay();
        UIKeyframes view = this.panel.replayEditor.keyframeEditor.view;
        UIKeyframeDopeSheet sheet = view.getDopeSheet();
        // Unfolding the track groups next makes the channel rows clickable at fixed row heights.
        assertEquals(7, sheet.getSheets().size());
        Bedienung.spurenAufklappen(view);

        /* X is the first channel, below the replay's head and the Transform group's row */
        int y = sheet.getDopeSheetY() + (int) (sheet.getTrackHeight() * 2.5F);

        /* Out of the magnet's reach of the playhead */
        int first = 1;

        // Steps forward one tick at a time until the tick lies more than 12 px right of tick 0;
        // with 5 px per tick, for example, first ends at 3 (15 px).
        while (view.toGraphX(first) - view.toGraphX(0) <= 12)
        {
            first += 1;
        }

        // A click on an empty spot in the X channel adds a keyframe at that tick.
        Bedienung.klick(view.toGraphX(first), y);
        Main.input("tick 1");
        assertEquals(List.of((float) first), replay.keyframes.x.getKeyframes().stream().map((k) -> k.getTick()).toList());

        /* The picked keyframe's editor now takes the right side of the view */
        int last = first;

        // last becomes the furthest tick whose x stays left of 4 px from the view's right end.
        while (view.toGraphX(last + 1) < view.area.ex() - 4)
        {
            last += 1;
        }

        // Pressed on the keyframe and released at last, the keyframe moves there: the channel
        // still holds one keyframe, now at last.
        Main.input("click " + view.toGraphX(first) + " " + y);
        Main.input("release " + view.toGraphX(last) + " " + y);
        Main.input("tick 1");
        assertEquals(List.of((float) last), replay.keyframes.x.getKeyframes().stream().map((k) -> k.getTick()).toList());

        // DELETE removes the picked keyframe; after ctrl+Z the film's first replay holds it again.
        Main.input("key DELETE");
        assertTrue(replay.keyframes.x.isEmpty());
        Main.input("key ctrl+Z");
        assertEquals(1, this.film().replays.getList().get(0).keyframes.x.getKeyframes().size());
    }

    @Test
    void markersAreAddedMovedRenamedAndRemoved()
    {
        UIClips clips = this.panel.cameraEditor.clips;

        this.panel.setCursor(25);
        // A click 4 px above the bottom of the clips area comes before ctrl+M, which then adds a
        // marker at the cursor, tick 25.
        Bedienung.klick(clips.area.mx(), clips.area.ey() - 4);
        Main.input("key ctrl+M");
        assertEquals(1, this.film().markers.getList().size());
        assertEquals(25, this.film().markers.getList().get(0).tick.get());

        // 3 px above the bottom of the markers' ruler is the height at which markers are pressed
        // and dragged here.
        int y = TimelineRulerRenderer.getRulerBottom(this.panel.cameraEditor.markers.area) - 3;

        // Dragging from tick 25 to tick 60 moves the marker to 60.
        Main.input("click " + clips.toGraphX(25) + " " + y);
        Main.input("move " + clips.toGraphX(60) + " " + y);
        Main.input("release " + clips.toGraphX(60) + " " + y);
        assertEquals(60, this.film().markers.getList().get(0).tick.get());

        // A click on the marker opens its panel as the topmost overlay; text typed into its label
        // field renames the marker at once.
        Bedienung.klick(clips.toGraphX(60), y);
        Bedienung.klick(((UIMarkerPanel) this.overlay()).label);
        Main.input("type Intro");
        assertEquals("Intro", this.film().markers.getList().get(0).label.get());
        // The panel is closed so the right click that follows reaches the marker on the timeline.
        this.dashboard.overlay.removeAll();

        // A right click on the marker removes it, and ctrl+Z restores it.
        Main.input("click " + clips.toGraphX(60) + " " + y + " 1");
        assertEquals(0, this.film().markers.getList().size());
        Main.input("key ctrl+Z");
        assertEquals(1, this.film().markers.getList().size());
    }

    @Test
    void savedFilmReloadsWithItsClipsMarkersAndUndoJournal()
    {
        addClip("filter", 5);
        // The marker is set directly, without input, between the clip and the save.
        this.film().markers.setzeBei(7);
        Main.input("key ctrl+S");

        // Reloading the film by its id reads it back from what ctrl+S wrote.
        this.panel.pickData("panel_film");
        Main.input("tick 1");

        assertInstanceOf(FilterClip.class, this.film().camera.get().get(0));
        assertEquals(5, this.film().camera.get().get(0).tick.get());
        assertEquals(7, this.film().markers.getList().get(0).tick.get());
        // At least two undo steps, for the clip and the marker, must have come back with the film.
        assertTrue(this.panel.getUndoHandler().getUndoManager().getTotalUndos() >= 2, "the journal came back");

        // The marker was the newest step, so one ctrl+Z removes it from the reloaded film.
        Main.input("key ctrl+Z");
        assertEquals(0, this.film().markers.getList().size());
    }

    /** Opens the floating undo history and clicks its first step; the number of steps it listed. */
    int jumpToFirstStep()
    {
        // The ticks let the history overlay appear and lay out before its list is read and
        // clicked.
        Main.input("tick 1");
        this.panel.undoVerlaufOeffnen();
        UIUndoHistoryOverlay history = (UIUndoHistoryOverlay) this.overlay();
        Main.input("tick 1");

        UIUndoList<?> list = history.history.getChildren(UIUndoList.class).get(0);
        int steps = list.getList().size();

        // 10 px in and half a row down from the list's top hits the first step's row.
        Bedienung.klick(list.area.x + 10, list.area.y + list.scroll.scrollItemSize / 2);

        return steps;
    }

    @Test
    void undoHistoryJumpsToAClickedStep()
    {
        addClip("tracker", 0);
        addClip("tracker", 30);
        // Two added clips give two steps; jumping to the first step leaves only the first clip.
        assertEquals(2, jumpToFirstStep());
        assertEquals(1, this.film().camera.get().size(), "back to the first step");
    }

    @Test
    void aJumpInTheUndoHistoryDressesTheActorsAsWell()
    {
        this.panel.replayEditor.replaysList.replays.addReplay();
        Replay replay = this.panel.replayEditor.getReplay();
        LabelForm first = new LabelForm();
        LabelForm second = new LabelForm();

        first.text.set("first");
        second.text.set("second");
        replay.form.set(first);
        // Without this mark, the second form change would merge into the first step, and jumping
        // to the first step would not bring "first" back.
        this.panel.getUndoHandler().markLastUndoNoMerging();
        replay.form.set(second);
        this.panel.getController().createEntities();

        jumpToFirstStep();
        // The jump restores the form on the replay and on the actor already made from it.
        assertEquals("first", ((LabelForm) this.panel.getController().getEntities().get(0).getForm()).text.get());
    }

    @Test
    void filterClipEditorAddsDuplicatesReordersResetsAndRemovesFilters() throws Exception
    {
        addClip("filter", 0);
        FilterClip clip = (FilterClip) this.film().camera.get().get(0);

        this.panel.cameraEditor.pickClip(clip);
        Main.input("tick 1");
        UIFilterClip editor = (UIFilterClip) this.panel.cameraEditor.panel;
        // The editor's filter list is private and reached by reflection.
        Field field = UIFilterClip.class.getDeclaredField("filters");
        field.setAccessible(true);
        UIList<?> list = (UIList<?>) field.get(editor);

        // The list is scrolled to the top of the panel; its area keeps the unscrolled position, so
        // the scroll offset is subtracted from top.
        editor.panels.scroll.scrollTo(list.area.y - editor.panels.area.y);
        Main.input("tick 1");
        int x = list.area.mx();
        int top = list.area.y - (int) editor.panels.scroll.getScroll();
        // One row's height; row n's middle is top + n * item + item / 2.
        int item = list.scroll.scrollItemSize;

        // A right click at the top of the empty list offers the add entry, which opens a
        // searchable list of filter types.
        rightClick(x, top + 4);
        Bedienung.waehle(this.dashboard, UIKeys.CAMERA_PANELS_FILTER_ADD.get());
        UISearchListContextMenu types = (UISearchListContextMenu) this.dashboard.context.contextMenu;
        assertEquals("Brightness and contrast", ((Label<?>) types.list.list.getList().get(1)).title.get());
        // The click hits the first type in that list, one row above "Brightness and contrast", and
        // adds one filter.
        Bedienung.klick(types.list.list.area.x + 10, types.list.list.area.y + types.list.list.scroll.scrollItemSize / 2);
        assertEquals(1, clip.filters.getList().size());

        ColorFilter first = clip.filters.getList().get(0);

        // Duplicating row 0 gives two filters, the original still first.
        rightClick(x, top + item / 2);
        Bedienung.waehle(this.dashboard, UIKeys.CAMERA_PANELS_FILTER_DUPLICATE.get());
        assertEquals(2, clip.filters.getList().size());

        // A changed strength marks the original; pressing on row 0 and releasing on row 1 moves it
        // below its copy.
        first.strength.set(0.25F);
        Main.input("click " + x + " " + (top + item / 2));
        Main.input("release " + x + " " + (top + item + item / 2));
        assertEquals(first, clip.filters.getList().get(1), "dragged below its copy");

        // Reset on row 1 sets the original's strength back to 1; remove then deletes it and only
        // the copy is left.
        rightClick(x, top + item + item / 2);
        Bedienung.waehle(this.dashboard, UIKeys.CAMERA_PANELS_FILTER_RESET.get());
        assertEquals(1F, first.strength.get(), 1e-6F);

        rightClick(x, top + item + item / 2);
        Bedienung.waehle(this.dashboard, UIKeys.GENERAL_REMOVE.get());
        assertEquals(1, clip.filters.getList().size());
        assertTrue(clip.filters.getList().get(0) != first);
    }

    @Test
    void menusShowTheTextsOfTheLanguageFileLoadedAtTheStart()
    {
        addClip("tracker", 0);
        // 2 px right of tick 0 on layer 0 lands on the tracker clip just added, so its own context
        // menu opens.
        rightClick(this.panel.cameraEditor.clips.toGraphX(0) + 2, this.panel.cameraEditor.clips.toLayerY(0) + 5);
        List<String> menu = Bedienung.menue(this.dashboard);
        assertTrue(menu.containsAll(List.of("Cut at cursor", "Move to cursor", "Stretch to cursor", "Toggle enabled", "Remove")), menu.toString());

        /* every key the editor and the companion have asked for by now has a text */
        List<String> raw = L10n.standard().getStrings().values().stream().filter((key) -> key.content == null).map((key) -> key.key).toList();
        assertEquals(List.of(), raw);
    }

    void rightClick(int x, int y)
    {
        // The trailing 1 makes the press and release a right click.
        Main.input("click " + x + " " + y + " 1");
        Main.input("release " + x + " " + y + " 1");
    }

    @Test
    void voiceoverWithoutMicrophoneRecordsNothing()
    {
        UIAudioRecorder.open(this.panel);
        Main.input("tick 1");

        // Opening the recorder with no microphone only posts a notification, and no clip is added
        // to the camera.
        assertTrue(this.dashboard.context.notifications.stream().anyMatch((n) -> n.message().get().contains("No microphone found")));
        assertEquals(0, this.film().camera.get().size());
    }
}
