package braridor.bbs_mod.ui.film.replays;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformOp;
import braridor.bbs_mod.ui.utils.GizmoDrag;

import org.joml.Vector3d;

/**
 * The modal keyboard transform (grab, rotate, scale) of the selected replay in the film viewport:
 * the keys pick the transform of the replay's form at the playhead (a keyframe is made there when
 * there is none) and start the edit of its fields, which writes that keyframe as the mouse moves.
 */
public final class FilmGizmoDrag
{
    private FilmGizmoDrag()
    {}

    /** The grab, rotate and scale keys over the controller's viewport. */
    public static void register(UIFilmController controller)
    {
        UIFilmPanel panel = controller.panel;
        Supplier<Boolean> active = () -> panel.replayEditor.getReplay() != null && !panel.isFlying()
            && (!controller.isControlling() || BBSSettings.transformHotkeysWhileControlling.get());

        controller.keys().register(Keys.TRANSFORMATIONS_TRANSLATE, () -> start(panel, TransformOp.TRANSLATE))
            .inside().strict().active(active).category(UIKeys.FILM_CONTROLLER_KEYS_CATEGORY);
        controller.keys().register(Keys.TRANSFORMATIONS_ROTATE, () -> start(panel, TransformOp.ROTATE))
            .inside().strict().active(active).category(UIKeys.FILM_CONTROLLER_KEYS_CATEGORY);
        controller.keys().register(Keys.TRANSFORMATIONS_SCALE, () -> start(panel, TransformOp.SCALE))
            .inside().strict().active(active).category(UIKeys.FILM_CONTROLLER_KEYS_CATEGORY);
    }

    /** Picks the replay's transform at the playhead and starts the edit; its frame comes from the panel's camera. */
    private static void start(UIFilmPanel panel, TransformOp op)
    {
        prepare(panel);

        UIPropTransform transform = UIReplaysEditorUtils.getEditableTransform(panel.replayEditor.keyframeEditor);

        if (transform == null)
        {
            return;
        }

        switch (op)
        {
            case TRANSLATE -> transform.enableScreenTranslate(null, false);
            case ROTATE -> transform.enableViewRotate(null, false);
            case SCALE -> transform.enableScale(null, false);
        }
    }

    /** Picks the replay's transform at the playhead (a keyframe is made there when there is none); its edits take their frame from the panel's camera. */
    public static void prepare(UIFilmPanel panel)
    {
        UIReplaysEditorUtils.pickProperty(panel.replayEditor.keyframeEditor, panel, "", "transform", true);

        UIPropTransform transform = UIReplaysEditorUtils.getEditableTransform(panel.replayEditor.keyframeEditor);

        if (transform != null)
        {
            transform.axisPickDragSupplier = () -> drag(panel, transform);
        }
    }

    /** The frame of the picked replay's gizmo in the panel's viewport, or null when no replay is picked. */
    public static GizmoDrag frame(UIFilmPanel panel)
    {
        return panel.replayEditor.getReplay() == null ? null
            : drag(panel, UIReplaysEditorUtils.getEditableTransform(panel.replayEditor.keyframeEditor));
    }

    /** The frame of the panel's camera and viewport, with the gizmo where the transform (if any) puts the replay's form. */
    private static GizmoDrag drag(UIFilmPanel panel, UIPropTransform transform)
    {
        Replay replay = panel.replayEditor.getReplay();
        int tick = panel.getCursor();
        Vector3d origin = new Vector3d(replay.keyframes.x.interpolate(tick), replay.keyframes.y.interpolate(tick), replay.keyframes.z.interpolate(tick));

        if (transform != null)
        {
            origin.add(transform.getTransform().translate.x, transform.getTransform().translate.y, transform.getTransform().translate.z);
        }

        return new GizmoDrag(origin, panel.getCamera(), panel.preview.getViewport());
    }

    /** Whether a modal transform is running in the panel's viewport. */
    public static boolean isModalTransformActive(UIFilmPanel panel)
    {
        UIPropTransform transform = UIReplaysEditorUtils.getEditableTransform(panel.replayEditor.keyframeEditor);

        return transform != null && transform.isEditing();
    }
}
