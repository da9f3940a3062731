/*
 * Registers every film-controller hotkey on the controller's own key registry, all filed under the
 * film-controller category. Each binding either calls a controller method directly or wraps it in
 * a lambda that also plays the UI click. Many bindings are gated by active() suppliers that are
 * re-evaluated on each check, so which keys work follows live state: a current actor, the orbit
 * POV, no selected clip, or at least two replays. The six camera-mode keys share one helper that
 * ignores the key when its mode is already set.
 */
package braridor.bbs_mod.ui.film.controller;

import com.norraria.bbstools.client.film.RecordFromCursorHandler;
import com.norraria.bbstools.client.film.RecordFromKeyframesHandler;
import com.norraria.bbstools.client.keybinds.BBSToolsKeys;

import java.util.function.Supplier;

import braridor.bbs_mod.actions.ActionState;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.replays.UIQuickReplayMenu;
import braridor.bbs_mod.ui.film.replays.overlays.UIQuickReplayOverlayPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.UIUtils;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.RayTracing;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Controller-Hotkeys — alle hängen an {@link UIFilmController#keys()}.
 */
public class UIFilmControllerKeys
{
    public static void register(UIFilmController c)
    {
        IKey category = UIKeys.FILM_CONTROLLER_KEYS_CATEGORY;
        // Reads the controller's current entity at each check rather than at registration, so
        // recording, insert-frame and move-to-cursor become usable as soon as an actor is present.
        Supplier<Boolean> hasActor = () -> c.getCurrentEntity() != null;
        // Switching replays needs at least two replays. With no film data, or with zero or one
        // replay, the prev/next keys stay inactive.
        Supplier<Boolean> hasTwoOrMoreReplays = () -> c.panel.getData() != null && c.panel.getData().replays.getList().size() >= 2;

        c.keys()
            .register(Keys.FILM_CONTROLLER_START_RECORDING, c::pickRecording)
            .active(hasActor)
            .category(category);

        // Both record handlers are flagged inside() and strict() on top of the actor check, and
        // their work happens in the handlers' fireFromViewport methods.
        c.keys().register(BBSToolsKeys.RECORD_FROM_CURSOR, RecordFromCursorHandler::fireFromViewport)
            .inside().strict().active(hasActor).category(category);

        c.keys().register(BBSToolsKeys.RECORD_FROM_KEYFRAMES, RecordFromKeyframesHandler::fireFromViewport)
            .inside().strict().active(hasActor).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_INSERT_FRAME, () ->
        {
            c.insertFrame();
            UIUtils.playClick();
        }).active(hasActor).category(category);

        // The control and orbit-mode toggles carry no active() gate, so they respond even with no
        // actor.
        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_CONTROL, c::toggleControl).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_ORBIT_MODE, c::toggleOrbitMode).category(category);

        // One binding per POV constant; registerCameraModeKey turns a press for the mode already
        // in use into a no-op.
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_CAMERA, UIFilmController.POV_CAMERA, category);
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_FREE, UIFilmController.POV_FREE, category);
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_ORBIT, UIFilmController.POV_ORBIT, category);
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_FIRST_PERSON, UIFilmController.POV_FIRST_PERSON, category);
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_THIRD_PERSON_BACK, UIFilmController.POV_THIRD_PERSON_BACK, category);
        registerCameraModeKey(c, Keys.FILM_CONTROLLER_CAMERA_MODE_THIRD_PERSON_FRONT, UIFilmController.POV_THIRD_PERSON_FRONT, category);

        // This binding and the next two are live only while getPovMode() equals POV_ORBIT, so in
        // any other POV the teleport, attach and ortho keys do nothing.
        c.keys().register(Keys.FILM_CONTROLLER_TELEPORT_ORBIT, c::teleportOrbitPivotToReplay)
            .strict().active(() -> c.getPovMode() == UIFilmController.POV_ORBIT).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_ATTACH_ORBIT, () ->
        {
            c.toggleOrbitAttachment();
            UIUtils.playClick();
        }).strict().active(() -> c.getPovMode() == UIFilmController.POV_ORBIT).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_ORTHO, () ->
        {
            c.orbit.toggleOrtho();
            UIUtils.playClick();
        }).strict().active(() -> c.getPovMode() == UIFilmController.POV_ORBIT).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_REPLAY_MENU, c::toggleReplayMenu).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_QUICK_REPLAY, () ->
        {
            UIQuickReplayMenu.open(c.panel);
        }).category(category);

        c.keys().register(BBSToolsKeys.QUICK_REPLAY_PICKER, () ->
        {
            UIQuickReplayOverlayPanel
                .imEditor(c.panel, c.getContext());
        }).category(category);

        // Ray-casts from the mouse position inside the preview viewport: the ray starts at the
        // camera position shifted by rayOffset and is traced with a limit of 512 in the client's
        // current level.
        c.keys().register(Keys.FILM_CONTROLLER_MOVE_REPLAY_TO_CURSOR, () ->
        {
            Area area = c.panel.preview.getViewport();
            UIContext context = c.getContext();
            Level world = Minecraft.getInstance().level;
            Camera camera = c.panel.getCamera();
            Vector3f rayOffset = new Vector3f();
            // rayOffset starts at zero and is handed to getMouseRay; whatever it holds afterwards
            // is added to the camera position to form the ray origin.
            Vector3f rayDirection = camera.getMouseRay(context.mouseX, context.mouseY, area.x, area.y, area.w, area.h, rayOffset);
            HitResult result = RayTracing.rayTrace(world,
                RayTracing.fromVector3d(new Vector3d(camera.position).add(rayOffset.x, rayOffset.y, rayOffset.z)),
                RayTracing.fromVector3f(rayDirection),
                512);

            // Only a block hit moves the replay, to the exact hit location; a miss or an entity
            // hit leaves it where it is.
            if (result.getType() == HitResult.Type.BLOCK)
            {
                c.panel.replayEditor.moveReplay(result.getLocation().x, result.getLocation().y, result.getLocation().z);
            }
        }).active(hasActor).category(category);

        // The server is told to restart actions before the client rebuilds its entities.
        c.keys().register(Keys.FILM_CONTROLLER_RESTART_ACTIONS, () ->
        {
            c.panel.notifyServer(ActionState.RESTART);
            c.createEntities();
        }).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_ONION_SKIN, () ->
        {
            c.getOnionSkin().enabled.toggle();
            UIUtils.playClick();
        }).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_MOTION_PATH, () ->
        {
            c.getMotionPath().enabled.toggle();
            UIUtils.playClick();
        }).strict().active(() -> !c.panel.hasSelectedClip()).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_TOGGLE_MOTION_PATH_PIN, () ->
        {
            c.toggleMotionPathPin();
            UIUtils.playClick();
        }).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_OPEN_REPLAYS, () ->
        {
            c.panel.showPanel(c.panel.replayEditor);
        }).category(category);

        // Steps back (-1) here and forward (1) in the next binding through switchReplay.
        c.keys().register(Keys.FILM_CONTROLLER_PREV_REPLAY, () -> c.switchReplay(-1))
            .active(hasTwoOrMoreReplays).category(category);

        c.keys().register(Keys.FILM_CONTROLLER_NEXT_REPLAY, () -> c.switchReplay(1))
            .active(hasTwoOrMoreReplays).category(category);
    }

    /** Kein Toggle: wird die Taste des aktiven Modus erneut gedrückt, bleibt die Kamera im Modus. */
    private static void registerCameraModeKey(UIFilmController c, KeyCombo combo, int mode, IKey category)
    {
        // The early return means a press for the active mode neither calls setPov again nor plays
        // the click; any other mode switches and clicks.
        c.keys().register(combo, () ->
        {
            if (c.getPovMode() == mode) return;
            c.setPov(mode);
            UIUtils.playClick();
        }).category(category);
    }
}
