package braridor.bbs_mod.ui.utils.renderers;

import braridor.bbs_mod.ui.utils.Area;

/**
 * The tick ruler along the top of a timeline.
 */
public class TimelineRulerRenderer
{
    public static final int HEIGHT = 12;

    /** The y just below the ruler of a timeline drawn in this area. */
    public static int getRulerBottom(Area area)
    {
        return area.y + HEIGHT;
    }
}
