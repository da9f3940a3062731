package braridor.bbs_mod.ui.film.clips.renderer;

import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Draws one clip of a clip timeline into its box.
 */
public interface IUIClipRenderer
{
    /**
     * @param selected whether the clip is one of the selected clips
     * @param current whether the clip is the one being edited
     */
    void renderClip(UIContext context, UIClips clips, Clip clip, Area area, boolean selected, boolean current);
}
