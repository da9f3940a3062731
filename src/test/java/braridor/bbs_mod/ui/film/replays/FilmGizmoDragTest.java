/*
 * Exercises modal and handle-based editing of a replay's transform in the film viewport through
 * simulated keys and mouse input. Setup adds one replay whose LabelForm is keyframed five look
 * vectors ahead of the camera, opens it in the replay editor, sets the cursor to tick 3 and parks
 * the mouse at the viewport's centre. Every test measures its mouse offsets from that centre. Key
 * G or S starts a modal grab or scale, while handle drags start with FilmGizmoDrag.prepare
 * followed by the shared Gizmo.INSTANCE.start. Results are read through transformAtCursor, which
 * also checks that exactly one transform keyframe was written, at tick 3.
 */
package braridor.bbs_mod.ui.film.replays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.Gizmo;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.pose.Transform;

import net.minecraft.client.main.Main;

import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The modal grab/rotate/scale of the picked replay's transform in the film viewport.
 */
class FilmGizmoDragTest
{
    UIFilmPanel panel;
    Replay replay;
    Vector3d position;
    int x;
    int y;

    /** A replay with a form five blocks ahead of the camera, picked, the mouse on the middle of the viewport. */
    @BeforeEach
    void replayAhead() throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "gizmo_film");
        this.panel.replayEditor.replaysList.replays.addReplay();
        this.replay = this.panel.getData().replays.getList().get(0);
        this.replay.form.set(new LabelForm());

        Camera camera = this.panel.getCamera();
        Vector3f look = camera.getLookDirection();

        // The camera position plus five times the look vector: a camera at (0, 70, 0) looking
        // along (0, 0, 1) gives (0, 70, 5).
        this.position = new Vector3d(camera.position).add(look.x * 5, look.y * 5, look.z * 5);
        // Single keyframes at tick 0 hold the form at this position for every later tick,
        // including the cursor's 3.
        this.replay.keyframes.x.insert(0, this.position.x);
        this.replay.keyframes.y.insert(0, this.position.y);
        this.replay.keyframes.z.insert(0, this.position.z);
        this.panel.replayEditor.setReplay(this.replay);
        this.panel.replayEditor.updateChannelsList();
        // Transform edits are keyed at the cursor, which is why transformAtCursor expects tick 3.
        this.panel.setCursor(3);

        Area viewport = this.panel.preview.getViewport();

        this.x = viewport.mx();
        this.y = viewport.my();
        Main.input("move " + this.x + " " + this.y);
    }

    @AfterEach
    void rejectLeftovers()
    {
        // A test that fails mid-drag would leave the modal transform running, so Escape cancels it
        // before it can carry into the next test.
        if (FilmGizmoDrag.isModalTransformActive(this.panel))
        {
            Main.input("key ESCAPE");
        }
    }

    Transform transformAtCursor()
    {
        // The transform channel stays null until the first transform edit, as the click test
        // asserts.
        KeyframeChannel<?> channel = this.replay.properties.properties.get("transform");
        Keyframe<?> keyframe = channel.getKeyframes().get(0);

        assertEquals(1, channel.getKeyframes().size());
        assertEquals(3, keyframe.getTick());

        return (Transform) keyframe.getValue();
    }

    @Test
    void grabMovesTheFormWithTheMouseAndAClickKeepsTheKeyframe()
    {
        Main.input("key G");
        assertTrue(FilmGizmoDrag.isModalTransformActive(this.panel));

        Main.input("move " + (this.x + 40) + " " + (this.y - 20));
        Bedienung.klick(this.x + 40, this.y - 20);

        Vector3f translate = this.transformAtCursor().translate;
        Vector2f screen = new Vector2f();

        // The moved point is projected back to screen with a GizmoDrag anchored at the original
        // position. Landing within a pixel of the release point means the form followed the mouse.
        new GizmoDrag(this.position, this.panel.getCamera(), this.panel.preview.getViewport())
            .projectToScreen(new Vector3d(this.position).add(translate.x, translate.y, translate.z), screen);

        assertFalse(FilmGizmoDrag.isModalTransformActive(this.panel));
        assertEquals(this.x + 40, screen.x, 1F);
        assertEquals(this.y - 20, screen.y, 1F);
    }

    @Test
    void middleButtonLocksAnAxisTypedAmountsAndRightClickPutsItBack()
    {
        /* The middle button locks the grab to the one axis the mouse moved along */
        Main.input("key G");
        Main.input("move " + (this.x + 40) + " " + this.y);
        Main.input("click " + (this.x + 40) + " " + this.y + " 2");
        Main.input("release " + (this.x + 40) + " " + this.y + " 2");

        Vector3f translate = this.transformAtCursor().translate;
        // Counts the non-zero translate components; exactly one means the other two axes stayed
        // put.
        int moved = (translate.x != 0 ? 1 : 0) + (translate.y != 0 ? 1 : 0) + (translate.z != 0 ? 1 : 0);

        assertEquals(1, moved);

        /* A right click puts the transform back */
        Main.input("click " + this.x + " " + this.y + " 1");
        // The keyframe at tick 3 still exists, but the right click restored a zero translation and
        // ended the modal tool.
        assertEquals(new Vector3f(), this.transformAtCursor().translate);
        assertFalse(FilmGizmoDrag.isModalTransformActive(this.panel));

        /* Scale by a typed amount, Enter keeps it */
        Main.input("key S");
        Main.input("type 2.5");
        Main.input("key ENTER");
        // A single typed number scales uniformly: Vector3f(2.5F) has 2.5 on all three axes.
        assertEquals(new Vector3f(2.5F), this.transformAtCursor().scale);
    }

    @Test
    void aClickBesideTheHandlesKeepsTheKeyframesAndAHandleDragMovesAlongItsAxis()
    {
        /* The frame's picking pass found no handle under the mouse: the click leaves the replay alone */
        Bedienung.klick(this.x, this.y);
        // No handle was hit, so no transform channel was created.
        assertEquals(null, this.replay.properties.properties.get("transform"));

        /* The X arrow's drag: only X follows the mouse, letting go keeps the keyframe */
        FilmGizmoDrag.prepare(this.panel);
        // prepare and start take the place of the picking pass and begin a MOVE_X drag on the
        // replay's editable transform.
        Gizmo.INSTANCE.start(Gizmo.Handle.MOVE_X, UIReplaysEditorUtils.getEditableTransform(this.panel.replayEditor.keyframeEditor));
        assertEquals(Gizmo.Handle.MOVE_X, Gizmo.INSTANCE.activeDragHandle());
        Main.input("move " + (this.x + 40) + " " + (this.y - 20));
        // Release ends the drag, keeps the keyframe and clears the active handle.
        Main.input("release " + (this.x + 40) + " " + (this.y - 20));

        Vector3f translate = this.transformAtCursor().translate;

        assertTrue(translate.x != 0);
        assertEquals(0, translate.y);
        assertEquals(0, translate.z);
        assertEquals(null, Gizmo.INSTANCE.activeDragHandle());
    }

    @Test
    void anAxisRotatePastTheLeftOfTheGizmoTurnsOnWithoutAJump()
    {
        /* The X ring's drag from the right of the gizmo over its top to below its left: about 190 degrees */
        Main.input("move " + (this.x + 40) + " " + this.y);
        // The drag starts right of the centre, at an angle of 0 degrees.
        FilmGizmoDrag.prepare(this.panel);
        Gizmo.INSTANCE.start(Gizmo.Handle.ROTATE_X, UIReplaysEditorUtils.getEditableTransform(this.panel.replayEditor.keyframeEditor));
        Main.input("move " + this.x + " " + (this.y - 40));
        // Measured around the centre with screen y pointing down, (-40, -5) is about 173 degrees
        // and (-40, +7) about 190. The last move therefore crosses the left side, where a plain
        // atan2 angle wraps from +180 to -180.
        Main.input("move " + (this.x - 40) + " " + (this.y - 5));
        Main.input("move " + (this.x - 40) + " " + (this.y + 7));
        Main.input("release " + (this.x - 40) + " " + (this.y + 7));

        // The angle is stored in radians, and its sign depends on the ring's orientation, so only
        // the magnitude is compared, within 5 degrees of 190.
        assertEquals(190F, Math.abs(Math.toDegrees(this.transformAtCursor().rotate.x)), 5F);
    }
}
