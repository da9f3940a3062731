package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import braridor.bbs_mod.film.replays.PerLimbService;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Decides whether a keyframe sheet of a pose bone counts as animated.
 */
public final class PoseTrackVisibility
{
    private PoseTrackVisibility()
    {}

    /**
     * A sheet with an empty channel whose id parses as a pose bone path counts as animated
     * when at least one keyframe of the parent pose channel contains a transform for its bone.
     * Every other sheet counts as animated unconditionally.
     */
    public static boolean isAnimated(UIKeyframeSheet sheet, UIKeyframeSheet parent)
    {
        // A null channel falls through and counts as animated.
        if (sheet.channel != null && sheet.channel.isEmpty())
        {
            PerLimbService.PoseBonePath path = PerLimbService.parsePoseBonePath(sheet.id);

            // An empty sheet without a parent or a parseable bone path counts as not animated.
            if (parent == null || path == null)
            {
                return false;
            }

            // Entries that are not keyframes holding a Pose are skipped.
            for (Object object : parent.channel.getKeyframes())
            {
                if (object instanceof Keyframe<?> keyframe
                    && keyframe.getValue() instanceof Pose pose
                    && pose.transforms.containsKey(path.bone()))
                {
                    return true;
                }
            }

            return false;
        }

        return true;
    }
}
