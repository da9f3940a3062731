package braridor.bbs_mod.ui.film.dock;

import java.util.List;

/**
 * Ein Stapel von Panels im Editor-Layout mit seinem Rechteck in normalisierten Koordinaten
 * (0 bis 1 ueber den ganzen Editor).
 */
public class DockStackInfo
{
    public final List<String> panelIds;
    public final String activeId;
    public final float x;
    public final float y;
    public final float w;
    public final float h;

    public DockStackInfo(List<String> panelIds, String activeId, float x, float y, float w, float h)
    {
        this.panelIds = panelIds;
        this.activeId = activeId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
