package braridor.bbs_mod.camera.clips.misc;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;

/**
 * The tracker clip of the client side: the same values as {@link TrackerClip}, and the widening
 * of the field of view while the tracked entity sprints.
 */
public class TrackerClientClip extends TrackerClip
{
    /** How much wider the view is drawn for the tracked entity's sprint (1: not at all). */
    public static float sprintFovFactor = 1F;

    /** The field of view widened by the sprint factor, e.g. 70 at 1.15 gives 80.5. */
    public static double adjustFovForSprint(double fov)
    {
        return fov * sprintFovFactor;
    }
}
