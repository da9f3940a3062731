/*
 * Declares the editor's key combos as static constants, each built by combo from an id and its
 * keys, with the label taken from the translation key for that id. controller adds the
 * film_controller category on top of combo. repeatable sets the combo's repeatable flag and
 * returns the same combo, so it can wrap combo inside an initializer. Several combos share a main
 * key and differ only by the held key or the category.
 */
package braridor.bbs_mod.ui;

import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

/**
 * The editor's key combos: default keys first, held keys after. Labels are the translation keys
 * "bbs.ui.keys.&lt;id&gt;". Fields are looked up by id through reflection too.
 */
public class Keys
{
    /* General */
    public static final KeyCombo SAVE = combo("save", GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_LEFT_CONTROL);
    public static final KeyCombo DELETE = combo("delete", GLFW.GLFW_KEY_DELETE);
    public static final KeyCombo KEYBINDS = combo("keybinds", GLFW.GLFW_KEY_F9);

    /* Forms and transformations */
    public static final KeyCombo FORMS_EDIT = combo("forms_edit", GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_LEFT_CONTROL).categoryKey("forms");
    /**
     * categoryKey returns the combo, so the category can be chained onto the initializer; the
     * transformation keys share one category.
     */
    public static final KeyCombo TRANSFORMATIONS_TOGGLE_AXES = combo("transformations_toggle_axes", GLFW.GLFW_KEY_F8).categoryKey("transformations");
    public static final KeyCombo TRANSFORMATIONS_TRANSLATE = combo("transformations_translate", GLFW.GLFW_KEY_G).categoryKey("transformations");
    public static final KeyCombo TRANSFORMATIONS_ROTATE = combo("transformations_rotate", GLFW.GLFW_KEY_T).categoryKey("transformations");
    /**
     * S alone here, while SAVE is S with left Control.
     */
    public static final KeyCombo TRANSFORMATIONS_SCALE = combo("transformations_scale", GLFW.GLFW_KEY_S).categoryKey("transformations");

    /* Film playback (ids read by the timeline's shortcut hints) */
    public static final KeyCombo PLAUSE = combo("plause", GLFW.GLFW_KEY_SPACE).categoryKey("film");
    /**
     * repeatable is applied before categoryKey and changes the combo that combo returned in place.
     */
    public static final KeyCombo NEXT_FRAME = repeatable(combo("next_frame", GLFW.GLFW_KEY_RIGHT)).categoryKey("film");
    public static final KeyCombo PREV_FRAME = repeatable(combo("prev_frame", GLFW.GLFW_KEY_LEFT)).categoryKey("film");
    /**
     * Left Control with R here; the film controller uses R alone to start recording and left Alt
     * with R to restart actions.
     */
    public static final KeyCombo RECORD = combo("record", GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_LEFT_CONTROL).categoryKey("film");
    public static final KeyCombo LOOPING = combo("looping", GLFW.GLFW_KEY_L).categoryKey("film");

    /* Film controller */
    public static final KeyCombo FILM_CONTROLLER_START_RECORDING = controller("film_controller_start_recording", GLFW.GLFW_KEY_R);
    public static final KeyCombo FILM_CONTROLLER_INSERT_FRAME = controller("film_controller_insert_frame", GLFW.GLFW_KEY_I);
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_CONTROL = controller("film_controller_toggle_control", GLFW.GLFW_KEY_H);
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_ORBIT_MODE = controller("film_controller_toggle_orbit_mode", GLFW.GLFW_KEY_B);
    /**
     * Left Alt with 1 to 6 picks the camera modes in the order camera, free, orbit, first person,
     * third person back and third person front.
     */
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_CAMERA = controller("film_controller_camera_mode_camera", GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_FREE = controller("film_controller_camera_mode_free", GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_ORBIT = controller("film_controller_camera_mode_orbit", GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_FIRST_PERSON = controller("film_controller_camera_mode_first_person", GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_THIRD_PERSON_BACK = controller("film_controller_camera_mode_third_person_back", GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_CAMERA_MODE_THIRD_PERSON_FRONT = controller("film_controller_camera_mode_third_person_front", GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_LEFT_ALT);
    /**
     * T with left Alt here; T alone is TRANSFORMATIONS_ROTATE in the transformations category.
     */
    public static final KeyCombo FILM_CONTROLLER_TELEPORT_ORBIT = controller("film_controller_teleport_orbit", GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_ATTACH_ORBIT = controller("film_controller_attach_orbit", GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT_ALT);
    /**
     * O with left Alt toggles ortho, while O alone toggles the onion skin.
     */
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_ORTHO = controller("film_controller_toggle_ortho", GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_REPLAY_MENU = controller("film_controller_toggle_replay_menu", GLFW.GLFW_KEY_TAB);
    public static final KeyCombo FILM_CONTROLLER_QUICK_REPLAY = controller("film_controller_quick_replay", GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_MOVE_REPLAY_TO_CURSOR = controller("film_controller_move_replay_to_cursor", GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_RESTART_ACTIONS = controller("film_controller_restart_actions", GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_ONION_SKIN = controller("film_controller_toggle_onion_skin", GLFW.GLFW_KEY_O);
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_MOTION_PATH = controller("film_controller_toggle_motion_path", GLFW.GLFW_KEY_P);
    /**
     * The same P as the motion path toggle, with left Alt held.
     */
    public static final KeyCombo FILM_CONTROLLER_TOGGLE_MOTION_PATH_PIN = controller("film_controller_toggle_motion_path_pin", GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyCombo FILM_CONTROLLER_OPEN_REPLAYS = controller("film_controller_open_replays", GLFW.GLFW_KEY_U);
    /**
     * Left and right bracket step to the previous and next replay.
     */
    public static final KeyCombo FILM_CONTROLLER_PREV_REPLAY = controller("film_controller_prev_replay", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final KeyCombo FILM_CONTROLLER_NEXT_REPLAY = controller("film_controller_next_replay", GLFW.GLFW_KEY_RIGHT_BRACKET);

    /**
     * Keys pass through unchanged, main key first and held keys after; the label comes from
     * L10n.lang on bbs.ui.keys. followed by the id.
     */
    private static KeyCombo combo(String id, int... keys)
    {
        return new KeyCombo(id, L10n.lang("bbs.ui.keys." + id), keys);
    }

    /**
     * Same as combo, with the category set to film_controller.
     */
    private static KeyCombo controller(String id, int... keys)
    {
        return combo(id, keys).categoryKey("film_controller");
    }

    /**
     * Mutates and returns the given combo rather than a new one.
     */
    private static KeyCombo repeatable(KeyCombo combo)
    {
        combo.repeatable = true;

        return combo;
    }
}
