package braridor.bbs_mod.ui.film.controller;

import com.mojang.blaze3d.platform.InputConstants;

import io.netty.util.collection.IntObjectHashMap;
import io.netty.util.collection.IntObjectMap;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.cubic.ik.RigCtrl;
import braridor.bbs_mod.camera.OrbitCamera;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.FilmGizmoDrag;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditorUtils;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.GizmoZug;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.ui.utils.GizmoInteraction;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;

import net.minecraft.client.Minecraft;

import org.joml.Vector2f;
import org.joml.Vector3f;

import org.lwjgl.glfw.GLFW;

/**
 * The controller of the film panel's viewport: from which point of view the film is watched
 * (0 camera, 1 free, 2 orbit, 3 first person, 4 third person back, 5 third person front), the
 * film's actors at the playhead, and the user's control of the picked replay's actor (turned by
 * the virtual mouse stick, moved with W/A/S/D, Space and Shift), which can be recorded into the
 * replay's keyframes while the film plays.
 */
public class UIFilmController extends UIElement
{
    public static final int POV_CAMERA = 0;
    public static final int POV_FREE = 1;
    public static final int POV_ORBIT = 2;
    public static final int POV_FIRST_PERSON = 3;
    public static final int POV_THIRD_PERSON_BACK = 4;
    public static final int POV_THIRD_PERSON_FRONT = 5;
    public static final int POV_MODES = 6;

    /** Eye height of an actor above its feet. */
    public static final float EYE_HEIGHT = 1.62F;
    /** Distance of the third person cameras from the eyes. */
    public static final float THIRD_PERSON_DISTANCE = 4F;
    /** Degrees per tick at full stick deflection. */
    public static final float STICK_SPEED = 10F;
    /** Blocks per tick an actor moves while controlled. */
    public static final float MOVE_SPEED = 0.2F;
    /** Room around a model the orbit frames (1 would fit its bounding sphere exactly). */
    public static final float FRAMING_MARGIN = 1.1F;

    public final UIFilmPanel panel;
    public final OrbitCamera orbit = new OrbitCamera();
    /** The virtual stick (x turns the pitch, y the yaw), each axis within -1..1. */
    public final Vector2f mouseStick = new Vector2f();
    /** Where the free camera is. */
    public final Position free = new Position();

    private final Layer onionSkin = new Layer();
    /** Where the mouse was in the last frame, for the stick. */
    private int lastMouseX;
    private int lastMouseY;
    private final MotionPath motionPath = new MotionPath();
    /** The world's last drawing (its camera), handed to the picking pass. */
    private LevelRenderContext worldRenderContext;

    private FilmEditorController editor;
    private int pov;
    private int povBeforeOrbit;
    private boolean controlling;
    private boolean recording;
    private boolean orbitAttached;

    /** The gizmo of the picked replay: its handle under the mouse, a click on it drags it. */
    public final GizmoInteraction gizmo;

    public UIFilmController(UIFilmPanel panel)
    {
        this.panel = panel;
        this.gizmo = new GizmoInteraction(() -> FilmGizmoDrag.frame(panel),
            () -> UIReplaysEditorUtils.getEditableTransform(panel.replayEditor.keyframeEditor), () -> FilmGizmoDrag.prepare(panel));

        UIFilmControllerKeys.register(this);
        FilmGizmoDrag.register(this);
    }

    /* Point of view */

    public int getPovMode()
    {
        return this.pov;
    }

    /** Sets the point of view (wrapped into the six modes). */
    public void setPov(int pov)
    {
        int mode = Math.floorMod(pov, POV_MODES);

        if (mode == POV_FREE && this.pov != POV_FREE)
        {
            this.free.set(new Position(this.panel.getCamera()));
        }

        this.pov = mode;
    }

    /** The next (+1) or previous (-1) point of view. */
    public void cyclePov(int direction)
    {
        this.setPov(this.pov + direction);
    }

    /** Switches to the orbit, or back to the point of view before it. */
    public void toggleOrbitMode()
    {
        if (this.pov == POV_ORBIT)
        {
            this.setPov(this.povBeforeOrbit);
        }
        else
        {
            this.povBeforeOrbit = this.pov;
            this.setPov(POV_ORBIT);
        }
    }

    /** Moves the orbit's pivot to the picked replay's actor (its middle) and the orbit as far out as frames the actor's model. */
    public void teleportOrbitPivotToReplay()
    {
        IEntity entity = this.getCurrentEntity();

        if (entity != null)
        {
            float distance = ReplayFraming.bobjDistance(entity, this.panel.getCamera(), this.panel.preview.getViewport(), FRAMING_MARGIN);

            this.pivotToActor(entity);

            if (distance > 0F)
            {
                this.orbit.distance = distance;
            }
        }
    }

    private void pivotToActor(IEntity entity)
    {
        this.orbit.pivot.set(entity.getX(), entity.getY() + EYE_HEIGHT / 2F, entity.getZ());
    }

    /** While attached, the orbit's pivot follows the picked replay's actor. */
    public void toggleOrbitAttachment()
    {
        this.orbitAttached = !this.orbitAttached;
    }

    public boolean isOrbitAttached()
    {
        return this.orbitAttached;
    }

    /**
     * Puts the camera where the point of view wants it. The actor modes (first and third person)
     * and an attached orbit need the picked replay's actor; without one the film's camera is used.
     */
    public void setupCamera(Camera camera, float transition)
    {
        IEntity entity = this.getCurrentEntity();
        int pov = this.pov;

        if (entity == null && pov >= POV_FIRST_PERSON)
        {
            pov = POV_CAMERA;
        }

        if (pov == POV_FREE)
        {
            this.free.apply(camera);
        }
        else if (pov == POV_ORBIT)
        {
            if (this.orbitAttached && entity != null)
            {
                this.pivotToActor(entity);
            }

            this.orbit.setup(camera);
        }
        else if (pov >= POV_FIRST_PERSON)
        {
            float pitch = (float) Math.toRadians(entity.getPitch());
            float yaw = (float) Math.toRadians(entity.getYaw());
            Vector3f look = Camera.getLookDirection(pitch, yaw);
            float distance = pov == POV_FIRST_PERSON ? 0F : pov == POV_THIRD_PERSON_BACK ? -THIRD_PERSON_DISTANCE : THIRD_PERSON_DISTANCE;

            camera.position.set(entity.getX(), entity.getY() + EYE_HEIGHT, entity.getZ()).add(look.x * distance, look.y * distance, look.z * distance);
            camera.rotation.set(pov == POV_THIRD_PERSON_FRONT ? -pitch : pitch, pov == POV_THIRD_PERSON_FRONT ? yaw + (float) Math.PI : yaw, 0F);
            camera.ortho = false;
        }
        else
        {
            this.panel.getRunner().setEntities(this.getEntities());
            this.panel.getRunner().setup(camera, transition);
        }
    }

    /* Actors */

    /** The film's actors by replay index (empty before {@link #createEntities()}). */
    public IntObjectMap<IEntity> getEntities()
    {
        return this.editor == null ? new IntObjectHashMap<>() : this.editor.getEntities();
    }

    /** Makes the open film's actors afresh, posed at the playhead. */
    public void createEntities()
    {
        Film film = this.panel.getData();

        this.editor = film == null ? null : new FilmEditorController(film, this);
        BBSModClient.getFilms().setEditor(this.editor);

        if (this.editor != null)
        {
            this.editor.setTick(this.panel.getCursor());
            this.editor.createEntities();
        }
    }

    /** Index of the picked replay in the open film, or -1. */
    public int getCurrentReplayIndex()
    {
        Film film = this.panel.getData();

        return film == null ? -1 : film.replays.getList().indexOf(this.panel.replayEditor.getReplay());
    }

    /** The picked replay's actor, or null. */
    public IEntity getCurrentEntity()
    {
        int index = this.getCurrentReplayIndex();

        return index < 0 ? null : this.getEntities().get(index);
    }

    /** Picks the next (+1) or previous (-1) replay of the film, wrapping around. */
    public void switchReplay(int direction)
    {
        Film film = this.panel.getData();

        if (film == null || film.replays.getList().isEmpty())
        {
            return;
        }

        List<Replay> replays = film.replays.getList();
        int index = this.getCurrentReplayIndex();
        int next = index < 0 ? (direction > 0 ? 0 : replays.size() - 1) : Math.floorMod(index + direction, replays.size());

        this.panel.replayEditor.setReplay(replays.get(next));
    }

    /** Shows or hides the replays editor. */
    public void toggleReplayMenu()
    {
        this.panel.replayEditor.setVisible(!this.panel.replayEditor.isVisible());
    }

    /* Control and recording */

    /** Whether the user controls the actor of the picked replay. */
    public boolean isControlling()
    {
        return this.controlling;
    }

    /** Takes control of the picked replay's actor, or gives it back; without a picked replay control ends. */
    public void toggleControl()
    {
        this.controlling = !this.controlling && this.panel.getData() != null && this.panel.replayEditor.getReplay() != null;
        this.mouseStick.set(0F, 0F);

        if (!this.controlling && this.recording)
        {
            this.stopRecording();
        }
    }

    /** Whether the controlled actor can be steered now. */
    public boolean canControl()
    {
        return this.controlling && this.getCurrentEntity() != null;
    }

    /** The mouse turns the actor directly (instead of through the stick) in the actor's own views. */
    public boolean isMouseLookMode()
    {
        return this.pov >= POV_FIRST_PERSON;
    }

    /** Whether the controlled actor is being recorded into its replay. */
    public boolean isRecording()
    {
        return this.recording;
    }

    /** Whether the recording writes the actor's transform (position and rotations). */
    public boolean isTransformRecording()
    {
        return this.recording;
    }

    /**
     * Starts recording the picked replay's actor from the playhead (taking control and playing the
     * film), or stops the recording.
     */
    public void pickRecording()
    {
        if (this.recording)
        {
            this.stopRecording();

            return;
        }

        if (this.getCurrentEntity() == null)
        {
            return;
        }

        if (!this.controlling)
        {
            this.toggleControl();
        }

        this.recording = this.controlling;

        if (this.recording && !this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }
    }

    private void stopRecording()
    {
        this.recording = false;

        if (this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }
    }

    /** Writes the picked replay's actor (position and rotations) as keyframes at the playhead. */
    public void insertFrame()
    {
        IEntity entity = this.getCurrentEntity();
        Replay replay = this.panel.replayEditor.getReplay();

        if (entity == null || replay == null)
        {
            return;
        }

        int tick = this.panel.getCursor();

        replay.keyframes.x.insert(tick, entity.getX());
        replay.keyframes.y.insert(tick, entity.getY());
        replay.keyframes.z.insert(tick, entity.getZ());
        replay.keyframes.yaw.insert(tick, (double) entity.getYaw());
        replay.keyframes.pitch.insert(tick, (double) entity.getPitch());
        replay.keyframes.headYaw.insert(tick, (double) entity.getHeadYaw());
        replay.keyframes.bodyYaw.insert(tick, (double) entity.getBodyYaw());
    }

    /** Once per tick: poses the actors, steers the controlled one and records it. */
    public void update()
    {
        if (this.editor != null && this.editor.film != this.panel.getData())
        {
            this.createEntities();
        }

        if (this.editor != null)
        {
            this.editor.update();
        }

        if (this.controlling && this.getCurrentEntity() == null)
        {
            this.toggleControl();
        }

        if (this.canControl())
        {
            this.steer(this.getCurrentEntity());

            if (this.recording)
            {
                this.insertFrame();
            }
        }
    }

    private void steer(IEntity entity)
    {
        float pitch = Math.max(-90F, Math.min(90F, entity.getPitch() + this.mouseStick.x * STICK_SPEED));
        float yaw = entity.getYaw() + this.mouseStick.y * STICK_SPEED;

        entity.setPitch(pitch);
        entity.setYaw(yaw);
        entity.setHeadYaw(yaw);
        entity.setBodyYaw(yaw);

        float forward = key(GLFW.GLFW_KEY_W) - key(GLFW.GLFW_KEY_S);
        float strafe = key(GLFW.GLFW_KEY_A) - key(GLFW.GLFW_KEY_D);
        float up = key(GLFW.GLFW_KEY_SPACE) - key(GLFW.GLFW_KEY_LEFT_SHIFT);
        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double dx = (-sin * forward + cos * strafe) * MOVE_SPEED;
        double dz = (cos * forward + sin * strafe) * MOVE_SPEED;

        entity.setPosition(entity.getX() + dx, entity.getY() + up * MOVE_SPEED, entity.getZ() + dz);
    }

    private static float key(int key)
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key) ? 1F : 0F;
    }

    /* Overlays */

    /** Ghosts of the picked replay's actor at nearby ticks. */
    public Layer getOnionSkin()
    {
        return this.onionSkin;
    }

    /** The path the picked (or pinned) replay's actor takes. */
    public MotionPath getMotionPath()
    {
        return this.motionPath;
    }

    /** Pins the motion path to the picked replay, or unpins it. */
    public void toggleMotionPathPin()
    {
        Replay replay = this.panel.replayEditor.getReplay();

        this.motionPath.pinned = this.motionPath.pinned != null || replay == null ? null : replay;
    }

    /** A viewport overlay that can be switched on and off. */
    public static class Layer
    {
        public final Toggle enabled = new Toggle("enabled");
    }

    /** The motion path overlay; a pinned replay keeps its path shown whichever replay is picked. */
    public static class MotionPath extends Layer
    {
        public Replay pinned;
    }

    /** A boolean value that can be flipped. */
    public static class Toggle extends ValueBoolean
    {
        public Toggle(String id)
        {
            super(id, false);
        }

        public void toggle()
        {
            this.set(!this.get());
        }
    }

    /** Draws the edited film's actors into the world's frame, with the onion skin and motion path when they are on. */
    public void renderLevel(LevelRenderContext context)
    {
        this.worldRenderContext = context;

        if (this.editor != null)
        {
            this.editor.render(context);
            ZwiebelUndPfad.zeichnen(this, context);
        }
    }

    /** The mouse steers the controlled actor, then the cursor is pinned away from the other elements. */
    @Override
    public void render(UIContext context)
    {
        ControlMouse.steer(this, context.mouseX, context.mouseY, this.lastMouseX, this.lastMouseY);
        this.lastMouseX = context.mouseX;
        this.lastMouseY = context.mouseY;
        ControlMouse.pin(this.panel, context);

        super.render(context);

        boolean fullGizmo = this.panel.replayEditor.getReplay() != null && !this.panel.isFlying() && !this.controlling;
        GizmoDrag frame = fullGizmo ? FilmGizmoDrag.frame(this.panel) : null;

        if (frame != null)
        {
            GizmoZug.einreihen(context, Projektion.umgekehrt(frame.projection), GizmoInteraction.ansicht(frame),
                this.panel.preview.getViewport(), GizmoInteraction.skalierung(frame));
        }

        if (fullGizmo)
        {
            this.renderStencil(this.worldRenderContext, context, Window.isAltPressed());
        }

        ZugHilfe.zeichne(this.gizmo, context, fullGizmo, RigCtrl.aktivFuer(this.getCurrentEntity()), this.panel.replayEditor.keyframeEditor);
    }

    /** The viewport's picking pass: the gizmo handle under the mouse (for this frame's world drawing, with or without Alt). */
    private void renderStencil(LevelRenderContext renderContext, UIContext context, boolean altPressed)
    {
        this.gizmo.update(context);
    }

    /** A click on a handle of the picked replay's gizmo drags it. */
    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        return this.gizmo.mouseClicked(context) || super.subMouseClicked(context);
    }
}
