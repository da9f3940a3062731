/*
 * Tests the film controller's keyboard shortcuts in the film viewport and the camera, recording
 * and drawing behaviour they trigger. Each test starts a fresh film, saves the player's position
 * and rotation, and moves the mouse to the viewport centre so keys reach the controller. `replays`
 * adds replays through the list UI and rebuilds the actor entities, and `pickedReplay`
 * additionally gives the new replay a form and picks it. `frame` runs one frame of level draw
 * listeners into a storage for inspection. `reset` stops any recording, clears focus, menus and
 * overlays, resets POV, orbit, onion skin and motion path, detaches the orbit and snaps the player
 * back.
 */
package braridor.bbs_mod.ui.film.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.film.replays.UIQuickReplayMenu;
import braridor.bbs_mod.ui.film.replays.overlays.UIQuickReplayOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.utils.Area;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The film controller's keys in the film panel's viewport, and the rules they rest on.
 */
class UIFilmControllerTest
{
    UIFilmPanel panel;
    UIFilmController controller;
    /**
     * x, y, z, yaw and pitch of the local player, in the order snapTo takes them back in `reset`.
     */
    double[] player;

    @BeforeEach
    void newFilm() throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "controller_film");
        this.controller = this.panel.getController();
        LocalPlayer player = Minecraft.getInstance().player;

        this.player = new double[] {player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()};
        // Keys are sent with the mouse over the viewport; tests that reopen the dashboard call
        // this again before the next key.
        this.overViewport();
    }

    @AfterEach
    void reset()
    {
        // Only stopped when a recorder exists; the F6 and F7 tests can leave one running.
        if (BBSModClient.getFilms().getRecorder() != null)
        {
            BBSModClient.getFilms().stopRecording();
        }

        UIDashboard dashboard = Bedienung.dashboard();

        dashboard.context.unfocus();
        dashboard.context.closeContextMenu();
        dashboard.overlay.removeAll();
        this.controller.setPov(UIFilmController.POV_CAMERA);
        this.controller.orbit.ortho = false;
        // The orbit distance is written back because framing with alt+T changes it.
        this.controller.orbit.distance = 5F;
        this.controller.getOnionSkin().enabled.set(false);
        this.controller.getMotionPath().enabled.set(false);
        this.controller.getMotionPath().pinned = null;

        // Attachment is toggled, so it is only called while attached.
        if (this.controller.isOrbitAttached())
        {
            this.controller.toggleOrbitAttachment();
        }

        Minecraft.getInstance().player.snapTo(this.player[0], this.player[1], this.player[2], (float) this.player[3], (float) this.player[4]);
    }

    Film film()
    {
        return this.panel.getData();
    }

    void overViewport()
    {
        Area viewport = this.panel.preview.getViewport();

        Main.input("move " + viewport.mx() + " " + viewport.my());
    }

    List<Replay> replays(int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Replays are added through the list UI, then entities are rebuilt once so each has
            // its actor; the film's list is returned.
            this.panel.replayEditor.replaysList.replays.addReplay();
        }

        this.controller.createEntities();

        return this.film().replays.getList();
    }

    /** A new replay wearing the form, picked, with its actor. */
    Replay pickedReplay(Form form)
    {
        Replay replay = this.replays(1).get(0);

        replay.form.set(form);
        this.panel.replayEditor.setReplay(replay);
        // Entities are created again after the form is set, so the actor wears the new form.
        this.controller.createEntities();

        return replay;
    }

    @Test
    void povKeysOrbitAndOverlays()
    {
        // alt+2 selects free POV, B switches to orbit and back to free, alt+O sets ortho, and O
        // and P turn on onion skin and motion path.
        Main.input("key alt+2");
        assertEquals(UIFilmController.POV_FREE, this.controller.getPovMode());

        Main.input("key B");
        assertEquals(UIFilmController.POV_ORBIT, this.controller.getPovMode());
        Main.input("key alt+O");
        assertTrue(this.controller.orbit.ortho);
        Main.input("key B");
        assertEquals(UIFilmController.POV_FREE, this.controller.getPovMode());

        Main.input("key O");
        Main.input("key P");
        assertTrue(this.controller.getOnionSkin().enabled.get());
        assertTrue(this.controller.getMotionPath().enabled.get());
    }

    @Test
    void povCyclesThroughTheSixModesAndTheAttachedOrbitCirclesTheActor()
    {
        // One step back from the camera reaches third-person front and one step forward returns,
        // so the cycle wraps between these two.
        this.controller.cyclePov(-1);
        assertEquals(UIFilmController.POV_THIRD_PERSON_FRONT, this.controller.getPovMode());
        this.controller.cyclePov(1);
        assertEquals(UIFilmController.POV_CAMERA, this.controller.getPovMode());

        Replay replay = this.replays(1).get(0);

        replay.keyframes.x.insert(0, 3D);
        replay.keyframes.y.insert(0, 64D);
        replay.keyframes.z.insert(0, 2D);
        this.panel.replayEditor.setReplay(replay);
        this.controller.createEntities();
        Main.input("key alt+3");
        Main.input("key alt+A");

        Camera camera = new Camera();
        // A fresh Camera filled at partial tick 0: the pivot must sit at the actor's x 3, z 2 and
        // y 64 plus half EYE_HEIGHT, with the camera orbit.distance away and looking straight at
        // it.
        this.controller.setupCamera(camera, 0F);
        Vector3d toPivot = new Vector3d(this.controller.orbit.pivot).sub(camera.position);

        assertEquals(0D, this.controller.orbit.pivot.distance(3D, 64D + UIFilmController.EYE_HEIGHT / 2D, 2D), 1E-4);
        assertEquals(this.controller.orbit.distance, toPivot.length(), 1E-4);
        assertEquals(0D, toPivot.normalize().distance(new Vector3d(camera.getLookDirection())), 1E-4);
    }

    /** Teleporting the orbit backs it off until the model's bounds fit the view: rigarm's mesh spans 2 × 2 × 1, a sphere of radius 1.5. */
    @Test
    void teleportOrbitFramesTheModelsBounds()
    {
        ModelForm form = new ModelForm();

        form.model.set("rigarm");
        this.pickedReplay(form);
        Main.input("key alt+3");
        Main.input("key alt+T");

        assertTrue(this.panel.preview.getViewport().w >= this.panel.preview.getViewport().h);
        // With the viewport at least as wide as tall, the framing uses fov: a sphere of radius 1.5
        // fits when distance = 1.5 × FRAMING_MARGIN / sin(fov / 2).
        assertEquals(1.5D * UIFilmController.FRAMING_MARGIN / Math.sin(this.panel.getCamera().fov / 2D), this.controller.orbit.distance, 1E-4);
    }

    @Test
    void bracketsPickTheNextAndPreviousReplay()
    {
        List<Replay> replays = this.replays(2);

        // With nothing picked, ] picks the first replay; from the last it wraps to the first, and
        // [ from the first wraps to the last.
        Main.input("key RIGHT_BRACKET");
        assertSame(replays.get(0), this.panel.replayEditor.getReplay());
        Main.input("key RIGHT_BRACKET");
        assertSame(replays.get(1), this.panel.replayEditor.getReplay());
        Main.input("key RIGHT_BRACKET");
        assertSame(replays.get(0), this.panel.replayEditor.getReplay());
        Main.input("key LEFT_BRACKET");
        assertSame(replays.get(1), this.panel.replayEditor.getReplay());
    }

    @Test
    void quickReplayIsPlacedOnTheCrosshairWithTheHighlightedForm()
    {
        Main.input("key alt+Q");
        // assertInstanceOf returns the menu cast, kept so the end can check that it was removed.
        UIQuickReplayMenu menu = assertInstanceOf(UIQuickReplayMenu.class, this.panel.dashboard.context.contextMenu);

        /* The search field has the focus: "la" leaves vanilla particles and label, the arrows pick the second */
        Main.input("tick 3");
        Main.input("type la");
        Main.input("key DOWN");
        Main.input("key DOWN");
        Main.input("key ENTER");

        Replay replay = this.film().replays.getList().get(0);
        Camera camera = this.panel.getCamera();
        // The placed replay's tick-0 position minus the camera position, normalised, must match
        // the look direction within 1E-3, putting it on the crosshair ray.
        Vector3d offset = new Vector3d(replay.keyframes.x.interpolate(0), replay.keyframes.y.interpolate(0), replay.keyframes.z.interpolate(0)).sub(camera.position);

        assertInstanceOf(LabelForm.class, replay.form.get());
        assertSame(replay, this.panel.replayEditor.getReplay());
        assertEquals(0D, offset.normalize().distance(new Vector3d(camera.getLookDirection())), 1E-3);
        // A null parent shows the menu closed after the choice.
        assertNull(menu.getParent());
    }

    @Test
    void quickReplayPickerSelectsAReplay()
    {
        List<Replay> replays = this.replays(3);

        /* The picked replay's row is scrolled into view once the list is laid out: a click hits the row drawn there */
        this.panel.replayEditor.setReplay(replays.get(2));
        Main.input("key GRAVE_ACCENT");
        UIQuickReplayOverlayPanel picker = (UIQuickReplayOverlayPanel) this.panel.dashboard.overlay.getChildren(UIOverlay.class).get(0).getPanel();
        Area list = picker.replays.list.area;

        // The click lands 24 pixels below the list's top, and the assertion requires the second
        // replay's row to be there rather than the picked third.
        Bedienung.klick(list.x + 10, list.y + 16 + 8);
        assertSame(replays.get(1), this.panel.replayEditor.getReplay());
    }

    /** What the level's draw listeners submit for one frame, the camera at the origin. */
    static SubmitNodeStorage frame()
    {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        LevelRenderState state = new LevelRenderState();

        // The camera at the origin, so submitted translations need no camera offset.
        state.cameraRenderState.pos = Vec3.ZERO;
        // Every listener registered for COLLECT_SUBMITS runs once through the invoker, writing
        // into this storage; each poseStack() call hands out a new PoseStack.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext()
        {
            public PoseStack poseStack() { return new PoseStack(); }
            public SubmitNodeCollector submitNodeCollector() { return storage; }
            public LevelRenderState levelState() { return state; }
        });

        return storage;
    }

    /** O and P: the picked replay's ghosts, tinted, around the playhead and its path over its keyframes go into the frame with the actors. */
    @Test
    void onionSkinAndMotionPathAreSubmittedWithTheActors()
    {
        LabelForm form = new LabelForm();

        form.text.set("ghost");
        Replay replay = this.pickedReplay(form);
        replay.keyframes.x.insert(0, 0D);
        replay.keyframes.x.insert(20, 20D);
        replay.keyframes.y.insert(0, 64D);
        this.panel.setCursor(10);
        Main.input("tick 1");
        // Before O and P, the only text submitted is the actor's label.
        assertEquals(1, frame().texts().size(), "the actor only");

        Main.input("key O");
        Main.input("key P");
        SubmitNodeStorage frame = frame();
        List<SubmitNodeStorage.Text> texts = new ArrayList<>(frame.texts());
        // The first text is taken as the actor before sorting. With x keyed 0 at tick 0 and 20 at
        // tick 20, x equals the tick, so at cursor 10 ghosts at ticks 0, 5, 15, 20 sit at -10, -5,
        // 5, 10. Earlier ghosts share one colour, later ones another, and the actor keeps
        // ffffffff.
        float actor = texts.get(0).pose().pose().getTranslation(new Vector3f()).x;

        texts.sort((a, b) -> Float.compare(a.pose().pose().getTranslation(new Vector3f()).x, b.pose().pose().getTranslation(new Vector3f()).x));
        assertEquals(List.of("-10/80ff5050", "-5/80ff5050", "0/ffffffff", "5/8050ff50", "10/8050ff50"),
            texts.stream().map((t) -> Math.round(t.pose().pose().getTranslation(new Vector3f()).x - actor) + "/" + Integer.toHexString(t.color())).toList());

        List<float[]> path = new ArrayList<>();
        // A dynamic proxy for VertexConsumer records arguments 1 to 3 of each four-argument
        // addVertex call as x, y, z, and returns itself so chained calls keep going.
        VertexConsumer consumer = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class}, (proxy, method, args) ->
        {
            if (method.getName().equals("addVertex") && args.length == 4)
            {
                path.add(new float[] {(Float) args[1], (Float) args[2], (Float) args[3]});
            }

            return proxy;
        });

        frame.customGeometry().forEach((g) -> g.renderer().render(g.pose(), consumer));
        /* One line per tick from the first to the last keyframe, then a cross on each */
        assertEquals(20 * 2 + 2 * 6, path.size());
        // Vertex 0 starts the path at (0, 64, 0); vertex 39, the end of the last segment, is (20,
        // 64, 0).
        assertEquals(List.of(0F, 64F, 0F, 20F, 64F, 0F), List.of(path.get(0)[0], path.get(0)[1], path.get(0)[2], path.get(39)[0], path.get(39)[1], path.get(39)[2]));

        /* Pinned, the path stays without a picked replay; the ghosts go */
        Main.input("key alt+P");
        this.panel.replayEditor.setReplay(null);
        frame = frame();
        assertEquals(1, frame.texts().size());
        assertEquals(1, frame.customGeometry().size());
    }

    @Test
    void recordFromCursorStartsAndStopsAndWritesKeyframes()
    {
        Replay replay = this.replays(1).get(0);

        this.panel.replayEditor.setReplay(replay);
        // Cursor at 10: F7 starts a recorder with initialTick 10 and closes the screen.
        this.panel.setCursor(10);
        Main.input("key F7");

        Recorder recorder = BBSModClient.getFilms().getRecorder();
        assertNotNull(recorder);
        assertEquals(10, recorder.initialTick);
        assertNull(Minecraft.getInstance().gui.screen());

        // Ticking COUNTDOWN plus 5 lets recording run past the countdown; the dashboard is
        // reopened and the mouse put back so the second F7 reaches the controller.
        Main.input("tick " + (Recorder.COUNTDOWN + 5));
        Bedienung.dashboard();
        this.overViewport();
        Main.input("key F7");

        assertNull(BBSModClient.getFilms().getRecorder());
        // The first x keyframe at tick 10 and at least 5 keyframes show the recording began at the
        // cursor.
        assertEquals(10F, replay.keyframes.x.getKeyframes().get(0).getTick());
        assertTrue(replay.keyframes.x.getKeyframes().size() >= 5);
    }

    /** The actors follow the replay list's edits: each sits on its own replay after a removal, a muted one has none, and F7 records on a replay just added. */
    @Test
    void actorsFollowTheReplayListAndF7RecordsOnANewReplay()
    {
        UIReplayList list = this.panel.replayEditor.replaysList.replays;

        list.addReplay();
        this.film().replays.getList().get(0).form.set(new LabelForm());
        list.addReplay();
        this.film().replays.getList().get(1).form.set(new ModelForm());
        list.addReplay();
        list.setCurrent(this.film().replays.getList().get(0));
        // Three replays (label form, model form, default); removing the first leaves two actors,
        // the first wearing the model form now at index 0.
        list.removeReplay();

        assertSame(this.film().replays.getList().get(0).form.get(), this.controller.getEntities().get(0).getForm());
        assertEquals(2, this.controller.getEntities().size());

        list.toggleEnabled();
        // Muting the current replay leaves null at its index instead of shortening the entity
        // list.
        assertNull(this.controller.getEntities().get(0));

        list.addReplay();
        // F7 on the replay just added must start a recorder.
        Main.input("key F7");
        assertNotNull(BBSModClient.getFilms().getRecorder());
    }

    @Test
    void recordFromKeyframesPutsThePlayerOnTheReplayAndAnEarlyStopWritesNothing()
    {
        Replay replay = this.replays(1).get(0);

        replay.keyframes.x.insert(0, 7D);
        replay.keyframes.y.insert(0, 70D);
        replay.keyframes.z.insert(0, -3D);
        this.panel.replayEditor.setReplay(replay);
        this.panel.setCursor(0);
        // F6 from tick 0 puts the player on the replay's keyframed x 7 and z -3; y is not checked.
        Main.input("key F6");

        assertNotNull(BBSModClient.getFilms().getRecorder());
        assertEquals(7D, Minecraft.getInstance().player.getX(), 1E-6);
        assertEquals(-3D, Minecraft.getInstance().player.getZ(), 1E-6);

        Bedienung.dashboard();
        this.overViewport();
        Main.input("key F6");

        assertNull(BBSModClient.getFilms().getRecorder());
        // Stopped at once, the recording writes nothing: x keeps only the keyframe inserted at
        // tick 0.
        assertEquals(1, replay.keyframes.x.getKeyframes().size());
    }
}
