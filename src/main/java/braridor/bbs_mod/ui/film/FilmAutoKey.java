/*
 * Implements an auto-key switch for the film's keyframe transform editor. A static flag holds the
 * switch for the session. panel() finds the open film panel. owner() checks that a UI element lies
 * inside that panel's keyframe editor. When the switch is on, transform() shows the value at the
 * playhead: a keyframe exactly at the cursor, or else a value interpolated from the channel. For
 * poses, only the selected bone is used. toggle() flips the flag and refills every transform
 * editor so the change shows at once.
 */
package braridor.bbs_mod.ui.film;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.markers.TimerCueActions;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.factories.UIKeyframePropTransform;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeSegment;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Auto-Key: bei aktivem Schalter zeigt der Transform-Editor des Films den
 * Wert am Abspielkopf statt den des gewaehlten Keyframes.
 */
public final class FilmAutoKey
{
    /* Sitzungsschalter fuer Auto-Key */
    private static boolean enabled;

    private FilmAutoKey()
    {}

    public static boolean isEnabled()
    {
        return enabled;
    }

    /* Das offene Film-Panel, sonst null */
    private static UIFilmPanel panel()
    {
        // Null when the dashboard shows any other panel, so every check below fails quietly
        // outside the film editor.
        return BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
    }

    public static boolean isEnabled(UIKeyframes view)
    {
        UIFilmPanel panel = panel();

        // The check is by identity, so other keyframe views in the UI are never affected by
        // auto-key.
        return enabled && panel != null && panel.replayEditor.keyframeEditor != null && panel.replayEditor.keyframeEditor.view == view;
    }

    /* Das Film-Panel, wenn das Element im Keyframe-Editor des Films sitzt */
    private static UIFilmPanel owner(UIElement element)
    {
        UIFilmPanel panel = panel();

        if (panel == null || panel.replayEditor.keyframeEditor == null)
        {
            return null;
        }

        // The walk starts with the element itself and climbs parents until the root returns null.
        for (UIElement parent = element; parent != null; parent = parent.getParent())
        {
            if (parent == panel.replayEditor.keyframeEditor.editor)
            {
                return panel;
            }
        }

        return null;
    }

    public static boolean isEditing(UIElement element)
    {
        UIFilmPanel panel = owner(element);

        // Even with the switch on, auto-key editing is off for timer-cue static endpoints.
        return enabled && panel != null && !isStaticEndpoint(panel);
    }

    /* Statische Endpunkte der Timer-Cues sind von Auto-Key ausgenommen */
    private static boolean isStaticEndpoint(UIFilmPanel panel)
    {
        return TimerCueActions.isStaticEndpoint(panel.getData(), panel.replayEditor.getReplay());
    }

    /* Bei Auto-Key gilt der Abspielkopf statt des naechsten Keyframes */
    public static int pickTick(UIKeyframes view, int closest, int current)
    {
        // For example, if the nearest keyframe is at 40 and the playhead is at 52, auto-key picks
        // 52 for the film's view.
        return isEnabled(view) ? current : closest;
    }

    public static void toggle()
    {
        // Flips the flag before refilling, so the refilled editors already read the new state.
        enabled = !enabled;

        /* Transform-Editoren neu befuellen, damit sie den Schalter gleich zeigen */
        UIFilmPanel panel = panel();

        if (panel != null && panel.replayEditor.keyframeEditor != null && panel.replayEditor.keyframeEditor.editor != null)
        {
            for (UIKeyframePropTransform transform : panel.replayEditor.keyframeEditor.editor.getChildren(UIKeyframePropTransform.class))
            {
                transform.refillTransform();
            }
        }
    }

    /**
     * Transform fuer den Keyframe-Transform-Editor des Films: bei Auto-Key
     * der Wert am Abspielkopf (Keyframe dort oder interpoliert), sonst der
     * des gewaehlten Keyframes.
     */
    public static Transform transform(UIPropTransform element, Transform fallback)
    {
        // Any other kind of transform editor keeps its fallback.
        if (!(element instanceof UIKeyframePropTransform))
        {
            return fallback;
        }

        UIFilmPanel panel = owner(element);

        /* Nicht waehrend der Transform-Aufnahme */
        if (panel == null || panel.getController().isTransformRecording() || isStaticEndpoint(panel))
        {
            return fallback;
        }

        // The selected keyframe's value is used when auto-key is off, and it decides the pose
        // path; its sheet is null if the graph does not hold it.
        Keyframe<?> template = panel.replayEditor.keyframeEditor.editor.getKeyframe();
        UIKeyframeSheet sheet = panel.replayEditor.keyframeEditor.view.getGraph().getSheet(template);

        if (sheet == null)
        {
            return fallback;
        }

        Object value = template.getValue();
        String bone = null;

        /* Bei Posen bestimmt der gewaehlte Knochen (ohne Kanalpraefix) das Gelenk */
        if (value instanceof Pose)
        {
            Pair<String, Boolean> selected = panel.replayEditor.keyframeEditor.getBone();

            if (selected == null)
            {
                return fallback;
            }

            // The sheet id's length up to its last '/' is cut from the front of the selected bone
            // name. For example, sheet "a/pose" turns "a/head" into "head". Without a '/', prefix
            // is -1 and the whole name is kept. Min keeps substring in range for short names.
            int prefix = sheet.id.lastIndexOf('/');

            bone = selected.a.substring(Math.min(prefix + 1, selected.a.length()));
        }

        if (enabled)
        {
            int tick = panel.getCursor();

            // Cleared so that only a keyframe at the cursor or an interpolated value can fill it.
            value = null;

            /* Ein Keyframe genau am Abspielkopf hat Vorrang vor der Interpolation */
            for (Object entry : sheet.channel.getKeyframes())
            {
                // There is no break, so if several keyframes share the tick, the last one in the
                // list wins.
                if (entry instanceof Keyframe<?> frame && frame.getTick() == tick)
                {
                    value = frame.getValue();
                }
            }

            if (value == null)
            {
                if (bone != null)
                {
                    // Pose channels are interpolated per bone, not as a whole pose; a null segment
                    // means there is nothing around the tick to interpolate from.
                    KeyframeSegment<?> segment = sheet.channel.find(tick);

                    if (segment == null)
                    {
                        return fallback;
                    }

                    // The four neighbouring pose frames are reduced to the bone and blended with
                    // the interpolation of the segment's first frame at position segment.x.
                    return KeyframeFactories.POSE_TRANSFORM.interpolate
                    (
                        boneFrame(segment.preA, bone), boneFrame(segment.a, bone),
                        boneFrame(segment.b, bone), boneFrame(segment.postB, bone),
                        segment.a.getInterpolation(), segment.x
                    ).copy();
                }

                // If interpolation yields no Transform or Pose, the type checks below fall through
                // to the fallback.
                value = sheet.channel.interpolate(tick);
            }
        }

        if (value instanceof Transform transform)
        {
            return transform;
        }
        else if (value instanceof Pose pose)
        {
            // getOrDefault does not store the new PoseTransform, so a bone missing from the pose
            // gets a detached default value.
            return pose.transforms.getOrDefault(bone, new PoseTransform());
        }

        return fallback;
    }

    /* Pose-Keyframe auf einen Knochen reduziert; Tick und Extras bleiben erhalten */
    private static Keyframe<PoseTransform> boneFrame(Keyframe<?> source, String bone)
    {
        // The cast holds only for pose channels; this method is reached only on the bone path.
        Pose pose = (Pose) source.getValue();
        // The new frame keeps the source tick and holds only the bone's transform, or a default
        // one if the bone is missing.
        Keyframe<PoseTransform> frame = new Keyframe<>("", KeyframeFactories.POSE_TRANSFORM, source.getTick(), pose.transforms.getOrDefault(bone, new PoseTransform()));

        frame.copyOverExtra(source);

        return frame;
    }
}
