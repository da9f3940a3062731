/*
 * Declares the add-on's key combinations as static KeyCombo constants. Each is built from a string
 * id, a constant display label and one or more GLFW key codes. touch reads one constant, so
 * calling it initializes the class and constructs every combo at a point the caller chooses rather
 * than on first use.
 */
package com.norraria.bbstools.client.keybinds;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

public final class BBSToolsKeys
{
    public static final KeyCombo KEYBIND_EDITOR_OPEN = new KeyCombo(
        "bbstools.keybind_editor",
        IKey.constant("Open Keybind Editor"),
        GLFW.GLFW_KEY_F9,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo QUICK_REPLAY_PICKER = new KeyCombo(
        "bbstools.quick_replay_picker",
        IKey.constant("Quick Replay Picker"),
        GLFW.GLFW_KEY_GRAVE_ACCENT
    );

    /**
     * Plain F8. AxesToggleKeyFix adds left Control to the BBS axes-toggle combo when it holds F8
     * without Control, so that combo no longer matches plain F8.
     */
    public static final KeyCombo EDITOR_CAM_CYCLE = new KeyCombo(
        "bbstools.editor_cam_cycle",
        IKey.constant("Editor-cam: cycle camera replays"),
        GLFW.GLFW_KEY_F8
    );

    /**
     * The same F8 key as EDITOR_CAM_CYCLE with left Shift added, which keeps the two combos
     * distinct.
     */
    public static final KeyCombo EDITOR_CAM_CYCLE_ALL = new KeyCombo(
        "bbstools.editor_cam_cycle_all",
        IKey.constant("Editor-cam: cycle ALL replays (incl. actors)"),
        GLFW.GLFW_KEY_F8,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo LOG_CONSOLE_TOGGLE = new KeyCombo(
        "bbstools.log_console_toggle",
        IKey.constant("Toggle in-game log console"),
        GLFW.GLFW_KEY_F12,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    /**
     * The camera-preview add, layout and clear combos all use left Control plus left Shift and
     * differ only in P, L and X.
     */
    public static final KeyCombo CAMPREVIEW_ADD = new KeyCombo(
        "bbstools.campreview_add",
        IKey.constant("Camera Preview: add at player"),
        GLFW.GLFW_KEY_P,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo CAMPREVIEW_LAYOUT = new KeyCombo(
        "bbstools.campreview_layout",
        IKey.constant("Camera Preview: auto-layout grid"),
        GLFW.GLFW_KEY_L,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo CAMPREVIEW_CLEAR = new KeyCombo(
        "bbstools.campreview_clear",
        IKey.constant("Camera Preview: clear all"),
        GLFW.GLFW_KEY_X,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo CAMERA_MESH_TOGGLE = new KeyCombo(
        "bbstools.camera_mesh_toggle",
        IKey.constant("Camera Mesh: toggle visibility"),
        GLFW.GLFW_KEY_K
    );

    public static final KeyCombo UNDO_HISTORY_OPEN = new KeyCombo(
        "bbstools.undo_history_open",
        IKey.constant("Open Undo History overlay"),
        GLFW.GLFW_KEY_H,
        GLFW.GLFW_KEY_LEFT_CONTROL
    );

    public static final KeyCombo REPLAY_DOCK_OPEN = new KeyCombo(
        "bbstools.replay_dock_open",
        IKey.constant("Open Replay Dock"),
        GLFW.GLFW_KEY_R,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    /**
     * Undo and redo both use left Control plus left Shift, with Z and Y as the keys that tell them
     * apart.
     */
    public static final KeyCombo UNDO_STEP = new KeyCombo(
        "bbstools.undo_step",
        IKey.constant("BBSTools: undo last tracked edit"),
        GLFW.GLFW_KEY_Z,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo REDO_STEP = new KeyCombo(
        "bbstools.redo_step",
        IKey.constant("BBSTools: redo last reverted edit"),
        GLFW.GLFW_KEY_Y,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_SHIFT
    );

    public static final KeyCombo SETTINGS_OPEN = new KeyCombo(
        "bbstools.settings_open",
        IKey.constant("Open BBSTools Settings"),
        GLFW.GLFW_KEY_COMMA,
        GLFW.GLFW_KEY_LEFT_CONTROL
    );

    public static final KeyCombo LAUNCHPAD_OPEN = new KeyCombo(
        "bbstools.launchpad_open",
        IKey.constant("Open Project Launch Pad"),
        GLFW.GLFW_KEY_0,
        GLFW.GLFW_KEY_LEFT_CONTROL
    );

    public static final KeyCombo RECORD_FROM_CURSOR = new KeyCombo(
        "bbstools.record_from_cursor",
        IKey.constant("Record replay from cursor position"),
        GLFW.GLFW_KEY_F7
    );

    public static final KeyCombo TRANSFORM_KERNEL_TOGGLE = new KeyCombo(
        "bbstools.transform_kernel_toggle",
        IKey.constant("Toggle Blender/BBS transform controls"),
        GLFW.GLFW_KEY_F6
    );

    public static final KeyCombo RECORD_FROM_KEYFRAMES = new KeyCombo(
        "bbstools.record_from_keyframes",
        IKey.constant("Record replay from current keyframes"),
        GLFW.GLFW_KEY_F6
    );

    private BBSToolsKeys()
    {
    }

    /**
     * Reading KEYBIND_EDITOR_OPEN forces static initialization of the class, so every combo above
     * is built before this returns. The constant is assigned a new object, so the throw is not
     * reached once initialization has completed.
     */
    public static void touch()
    {
        if (KEYBIND_EDITOR_OPEN == null)
        {
            throw new IllegalStateException("never");
        }
    }
}
