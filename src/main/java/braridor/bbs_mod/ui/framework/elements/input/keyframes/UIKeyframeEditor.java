package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * The keyframe editor: the dope sheet of the edited channels ({@link #view}).
 */
public class UIKeyframeEditor extends UIElement
{
    public final UIKeyframes view = new UIKeyframes();

    public UIKeyframeEditor()
    {
        this.view.relative(this).w(1F).h(1F);
        this.add(this.view);
    }
}
