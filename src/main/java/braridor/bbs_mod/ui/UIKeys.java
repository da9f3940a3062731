/*
 * Holds the editor UI's translation keys as static constants, each created once at class load by
 * L10n.lang from its full dotted key under "bbs.ui.". The clip timeline uses GENERAL_REMOVE as the
 * label of its Remove menu entry and CAMERA_EDITOR_KEYS_CLIPS_TITLE as the category of its Delete,
 * cut, copy and paste keybinds.
 */
package braridor.bbs_mod.ui;

import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.l10n.keys.KeyCollection;

/**
 * Translation keys of the editor UI (under "bbs.ui.").
 */
public class UIKeys
{
    /* General */
    public static final IKey GENERAL_REMOVE = L10n.lang("bbs.ui.general.remove");
    public static final IKey GENERAL_SEARCH = L10n.lang("bbs.ui.general.search");

    /* Camera editor */
    public static final IKey CAMERA_EDITOR_KEYS_CLIPS_TITLE = L10n.lang("bbs.ui.camera.editor.keys.clips.title");
    public static final IKey CAMERA_TIMELINE_KEYS_ENABLED = L10n.lang("bbs.ui.camera.timeline.keys.enabled");
    public static final IKey CAMERA_TIMELINE_CONTEXT_CUT = L10n.lang("bbs.ui.camera.timeline.context.cut");
    public static final IKey CAMERA_TIMELINE_CONTEXT_SHIFT = L10n.lang("bbs.ui.camera.timeline.context.shift");
    public static final IKey CAMERA_TIMELINE_CONTEXT_SHIFT_DURATION = L10n.lang("bbs.ui.camera.timeline.context.shift_duration");

    /* Filter clip panel; UNKNOWN takes the unknown type id as {0} */
    public static final IKey CAMERA_PANELS_FILTER_ADD = L10n.lang("bbs.ui.camera.panels.filter.add");
    public static final IKey CAMERA_PANELS_FILTER_DESCRIPTION = L10n.lang("bbs.ui.camera.panels.filter.description");
    public static final IKey CAMERA_PANELS_FILTER_DUPLICATE = L10n.lang("bbs.ui.camera.panels.filter.duplicate");
    public static final IKey CAMERA_PANELS_FILTER_ENABLED = L10n.lang("bbs.ui.camera.panels.filter.enabled");
    public static final IKey CAMERA_PANELS_FILTER_RESET = L10n.lang("bbs.ui.camera.panels.filter.reset");
    public static final IKey CAMERA_PANELS_FILTER_STRENGTH = L10n.lang("bbs.ui.camera.panels.filter.strength");
    public static final IKey CAMERA_PANELS_FILTER_UNKNOWN = L10n.lang("bbs.ui.camera.panels.filter.unknown");

    /** Clip type names, by clip id (e.g. "bbs:filter"). */
    public static final KeyCollection C_CLIP = new KeyCollection("bbs.ui.camera.clips.");

    /* Film */
    public static final IKey FILM_CONTROLLER_KEYS_CATEGORY = L10n.lang("bbs.ui.film.controller.keys.category");
    public static final IKey FILM_HISTORY_TITLE = L10n.lang("bbs.ui.film.history.title");
    public static final IKey FILM_REPLAY_GROUP_HAND_HUD = L10n.lang("bbs.ui.film.replays.group.hand_hud");
}
