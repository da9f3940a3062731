package braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs;

import java.util.List;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.utils.keyframes.Keyframe;

/**
 * The way the keyframes of the view's sheets are shown and edited.
 */
public interface IUIKeyframeGraph
{
    /** The sheet whose channel holds the keyframe, or null. */
    UIKeyframeSheet getSheet(Keyframe keyframe);

    /** Every sheet, also those inside collapsed groups. */
    List<UIKeyframeSheet> getSheets();

    void clearSelection();

    /** The last picked keyframe that is still selected, or null. */
    Keyframe getSelected();

    /** Removes the selected keyframes; false when none was selected. */
    boolean removeSelected();

    boolean mouseClicked(UIContext context);

    boolean mouseScrolled(UIContext context);

    void mouseReleased(UIContext context);

    void render(UIContext context);
}
