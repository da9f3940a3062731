/*
 * Defines every editor setting as a static value that holds its default from class load onward, so
 * code can read the values even before anything is loaded. register then gathers the values into
 * named groups under a root called "bbs", reads them from the file and, when loading returns
 * false, writes the current values back. The resulting root is kept for getSettings. A few helpers
 * derive theme colors from the live values. BBSModClient calls register as the first step of
 * onInitializeClient, which runs after BBSMod has set its settings folder.
 */
package braridor.bbs_mod;

import java.io.File;

import braridor.bbs_mod.settings.Settings;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.core.ValueStringKeys;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.settings.values.ui.ValueIKDebug;

/**
 * Einstellungen des Editors. Die Werte bestehen ab dem Laden der Klasse mit ihren Vorgaben;
 * {@link #register()} haengt sie in die Datei {@code bbs.json} im Einstellungsordner, liest sie
 * von dort und speichert danach jede Aenderung.
 */
public class BBSSettings
{
    /* Aussehen */
    public static final ValueInt primaryColor = new ValueInt("primary_color", 0x0088FF).color();
    /**
     * isLightTheme and deepSurface read this value each time they are called, so a change takes
     * effect on the next call without any cache.
     */
    public static final ValueBoolean lightTheme = new ValueBoolean("light_theme", false);
    public static final ValueBoolean vectorUi = new ValueBoolean("vector_ui", false);
    public static final ValueBoolean vectorIcons = new ValueBoolean("vector_icons", false);
    public static final ValueBoolean fontVector = new ValueBoolean("font_vector", false);

    /* Editor */
    public static final ValueBoolean editorCameraClipsInReplays = new ValueBoolean("camera_clips_in_replays", true);
    public static final ValueBoolean editorGroupHandHudTracks = new ValueBoolean("group_hand_hud_tracks", true);
    public static final ValueBoolean editorHandSprintFov = new ValueBoolean("hand_sprint_fov", false);
    public static final ValueBoolean editorKeybindSecondBinding = new ValueBoolean("keybind_second_binding", true);
    public static final ValueBoolean editorMultiClipDelta = new ValueBoolean("multi_clip_delta", true);
    public static final ValueBoolean editorPersistentUndo = new ValueBoolean("persistent_undo", true);
    /** Hoechstzahl gespeicherter Undo-Schritte; 0 speichert alle. */
    public static final ValueInt editorPersistentUndoLimit = new ValueInt("persistent_undo_limit", 100, 0, Integer.MAX_VALUE);
    /** 0 fuellt die Vorschau ohne Kamerarahmen; jeder andere Wert zeigt den Rahmen des Videoformats. */
    public static final ValueInt editorPreviewSizeMode = new ValueInt("preview_size_mode", 0, 0, Integer.MAX_VALUE);
    public static final ValueBoolean editorQuickReplaySnapToBlock = new ValueBoolean("quick_replay_snap_to_block", true);
    public static final ValueBoolean editorRecordCameraDuringPlayback = new ValueBoolean("record_camera_during_playback", false);
    public static final ValueBoolean editorReplayOutline = new ValueBoolean("replay_outline", true);
    public static final ValueInt editorReplayOutlineColor = new ValueInt("replay_outline_color", 0xFFFFA500).colorAlpha();
    public static final ValueInt editorReplayOutlineWidth = new ValueInt("replay_outline_width", 2, 1, 16);
    public static final ValueBoolean editorUndoHistoryDocked = new ValueBoolean("undo_history_docked", false);
    public static final ValueBoolean listModelPreview = new ValueBoolean("list_model_preview", true);
    /**
     * Appears only in the editor group in register; a new value here must also be passed to one of
     * the group calls there.
     */
    public static final ValueStringKeys disabledMorphFormCategories = new ValueStringKeys("disabled_morph_form_categories");
    public static final ValueBoolean recordingCameraPreview = new ValueBoolean("recording_camera_preview", true);
    public static final ValueBoolean replayMarkedBonesOnly = new ValueBoolean("replay_marked_bones_only", false);
    public static final ValueInt stencilHighlightColor = new ValueInt("stencil_highlight_color", 0x80FFA500).colorAlpha();
    public static final ValueBoolean solidPreview = new ValueBoolean("solid_preview", false);

    /* Gizmo und Transformieren */
    public static final ValueFloat axesScale = new ValueFloat("axes_scale", 1F, 0.01F, 10F);
    public static final ValueFloat axesThickness = new ValueFloat("axes_thickness", 1F, 0.01F, 10F);
    public static final ValueBoolean rotateHideRings = new ValueBoolean("rotate_hide_rings", false);
    public static final ValueFloat snapScale = new ValueFloat("snap_scale", 0.1F, 0.001F, 100F);
    public static final ValueBoolean transformBlenderFeedback = new ValueBoolean("blender_feedback", true);
    public static final ValueBoolean transformHotkeysWhileControlling = new ValueBoolean("hotkeys_while_controlling", false);
    public static final ValueBoolean transformMiddleClickAxis = new ValueBoolean("middle_click_axis", true);

    /* Audio */
    public static final ValueBoolean audioWaveformVisibleInPreview = new ValueBoolean("waveform_visible_in_preview", true);
    public static final ValueBoolean audioWaveformPreviewCombined = new ValueBoolean("waveform_preview_combined", false);
    /** Breite als Anteil der Vorschau. */
    public static final ValueFloat audioWaveformWidth = new ValueFloat("waveform_width", 0.5F, 0F, 1F);
    /** Hoehe in Pixeln. */
    public static final ValueInt audioWaveformHeight = new ValueInt("waveform_height", 40, 10, 300);
    public static final ValueFloat autoAudioVolume = new ValueFloat("auto_audio_volume", 1F, 0F, 2F);
    public static final ValueBoolean autoAudioSpatial = new ValueBoolean("auto_audio_spatial", false);

    /* Video */
    /** 0 ist die eigene Aufnahme; weitere Werte waehlen eine Render-Erweiterung. */
    public static final ValueInt renderEngine = new ValueInt("render_engine", 0, 0, Integer.MAX_VALUE);
    /**
     * The short ids width and height are listed in the video group in register, just as enabled,
     * color and terrain below are listed in the chroma_sky group.
     */
    public static final ValueInt videoWidth = new ValueInt("width", 1280, 2, 8096);
    public static final ValueInt videoHeight = new ValueInt("height", 720, 2, 8096);
    public static final ValueInt videoFrameRate = new ValueInt("frame_rate", 60, 10, 1000);
    public static final ValueInt videoMotionBlur = new ValueInt("motion_blur", 0, 0, 6);
    /** Wie oft jedes Bild gehalten wird; 1 haelt keines. */
    public static final ValueInt videoHeldFrames = new ValueInt("held_frames", 1, 1, 1000);
    public static final ValueBoolean videoLimitFrameRate = new ValueBoolean("limit_frame_rate", false);

    /* Chroma-Himmel */
    public static final ValueBoolean chromaSkyEnabled = new ValueBoolean("enabled", false);
    public static final ValueInt chromaSkyColor = new ValueInt("color", 0x00FF00).color();
    /** Gelaende bleibt sichtbar; aus, wird nur der Himmel gezeigt. */
    public static final ValueBoolean chromaSkyTerrain = new ValueBoolean("terrain", true);

    /* Backen (Leistung) */
    public static final ValueBoolean bakeFastPath = new ValueBoolean("fast_path", false);
    public static final ValueBoolean bakeFastPathRender = new ValueBoolean("fast_path_render", true);
    public static final ValueBoolean bakeCrowdMode = new ValueBoolean("crowd_mode", false);
    public static final ValueBoolean bakeLod = new ValueBoolean("lod", true);
    public static final ValueBoolean bakeDistanceCulling = new ValueBoolean("distance_culling", true);
    public static final ValueBoolean bakeArmyBake = new ValueBoolean("army_bake", false);

    /* Modelle */
    public static final ValueBoolean modelEmbeddedIk = new ValueBoolean("embedded_ik", true);
    public static final ValueIKDebug ikDebug = new ValueIKDebug("ik_debug");

    /* KI-Hintergrundentfernung */
    public static final ValueString aiApiKey = new ValueString("api_key", "");
    /** Modellversion des Dienstes ("owner/model:version" oder nur die Version). */
    public static final ValueString aiBgRemoveModel = new ValueString("bg_remove_model", "");

    /**
     * Stays null until register finishes; it is assigned only after the load and the optional
     * save.
     */
    private static Settings settings;

    /**
     * Die Datei, in der die Werte stehen, oder {@code null} vor {@link #register()}.
     */
    public static Settings getSettings()
    {
        return settings;
    }

    /**
     * Laedt die Einstellungen aus {@code bbs.json} im Einstellungsordner des Editors; einmal beim
     * Start des Clients, nach {@link BBSMod#onInitialize()}.
     */
    public static Settings register()
    {
        // Goes through BBSMod.getSettingsPath, so BBSMod.onInitialize must already have set the
        // settings folder, which makes this <config>/bbs/settings/bbs.json.
        return register(BBSMod.getSettingsPath("bbs.json"));
    }

    /**
     * Takes any file; the root and its groups are rebuilt on every call, and the stored root is
     * replaced by the new one.
     */
    public static Settings register(File file)
    {
        Settings root = new Settings("bbs", file);

        // Each group receives its values in argument order through the group helper below; a value
        // that none of these calls lists is not added to any group and so is not in the tree that
        // load and save work on.
        root.add(group("appearance", primaryColor, lightTheme, vectorUi, vectorIcons, fontVector));
        root.add(group("editor", editorCameraClipsInReplays, editorGroupHandHudTracks, editorHandSprintFov,
            editorKeybindSecondBinding, editorMultiClipDelta, editorPersistentUndo, editorPersistentUndoLimit,
            editorPreviewSizeMode, editorQuickReplaySnapToBlock, editorRecordCameraDuringPlayback, editorReplayOutline,
            editorReplayOutlineColor, editorReplayOutlineWidth, editorUndoHistoryDocked, listModelPreview,
            disabledMorphFormCategories, recordingCameraPreview, replayMarkedBonesOnly, stencilHighlightColor, solidPreview));
        root.add(group("transform", axesScale, axesThickness, rotateHideRings, snapScale, transformBlenderFeedback,
            transformHotkeysWhileControlling, transformMiddleClickAxis));
        root.add(group("audio", audioWaveformVisibleInPreview, audioWaveformPreviewCombined, audioWaveformWidth,
            audioWaveformHeight, autoAudioVolume, autoAudioSpatial));
        root.add(group("video", renderEngine, videoWidth, videoHeight, videoFrameRate, videoMotionBlur, videoHeldFrames,
            videoLimitFrameRate));
        root.add(group("chroma_sky", chromaSkyEnabled, chromaSkyColor, chromaSkyTerrain));
        root.add(group("bake", bakeFastPath, bakeFastPathRender, bakeCrowdMode, bakeLod, bakeDistanceCulling, bakeArmyBake));
        root.add(group("model", modelEmbeddedIk, ikDebug));
        root.add(group("ai", aiApiKey, aiBgRemoveModel));

        // When load returns false, save writes the values as they currently stand, which on a
        // first start are the defaults.
        if (!root.load())
        {
            root.save();
        }

        // Assigned only after loading, so getSettings never returns a tree whose load has not run
        // yet.
        settings = root;

        return root;
    }

    /**
     * Adds each value in the order given; an empty argument list produces an empty group.
     */
    private static ValueGroup group(String id, BaseValue... values)
    {
        ValueGroup group = new ValueGroup(id);

        for (BaseValue value : values)
        {
            group.add(value);
        }

        return group;
    }

    /**
     * Hauptfarbe (RGB) mit dem Alpha-Anteil {@code alpha} (z. B. {@code 0xFF000000}).
     */
    public static int primaryColor(int alpha)
    {
        // Drops any top byte the stored value has, then ORs in alpha; for example, the default
        // 0x0088FF with alpha 0xFF000000 gives 0xFF0088FF. Alpha should set only the top byte,
        // because any lower bits in it are ORed into the RGB part as well.
        return (primaryColor.get() & 0xFFFFFF) | alpha;
    }

    public static boolean isLightTheme()
    {
        return lightTheme.get();
    }

    /**
     * Farbe der tiefsten Flaeche des Themas (Panel-Hintergrund), opak.
     */
    public static int deepSurface()
    {
        // Returns one fixed opaque color for each theme, chosen from lightTheme at the time of the
        // call.
        return isLightTheme() ? 0xFFF2F2F2 : 0xFF1E1E1E;
    }
}
