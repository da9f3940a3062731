package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import java.util.function.Consumer;
import java.util.function.Function;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.factories.UIKeyframeFactory;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.keyframes.Keyframe;

/**
 * The keyframe editor: the dope sheet of the edited channels ({@link #view}) and the fields of
 * the picked keyframe ({@link #editor}, null while none is picked), docked at the right edge.
 */
public class UIKeyframeEditor extends UIElement
{
    private static final int EDITOR_WIDTH = 160;

    public final UIKeyframes view;
    public UIKeyframeFactory editor;

    /** A panel docked by someone else in the editor's place (a camera clip's panel), or null. */
    public UIElement fremdesPanel;

    private boolean propertiesVisible = true;

    public UIKeyframeEditor()
    {
        this(UIKeyframes::new);
    }

    /**
     * @param factory makes the view from the callback that gets the picked keyframe
     */
    public UIKeyframeEditor(Function<Consumer<Keyframe>, UIKeyframes> factory)
    {
        this.view = factory.apply(this::pickKeyframe);
        this.view.relative(this).w(1F).h(1F);
        this.add(this.view);
    }

    /** Shows the fields of the keyframe (none for null). */
    private void pickKeyframe(Keyframe keyframe)
    {
        if (this.editor != null)
        {
            this.editor.removeFromParent();
            this.editor = null;
        }

        if (keyframe != null)
        {
            this.editor = new UIKeyframeFactory(keyframe, this.view);

            UIElement target = this.getTarget();

            if (target == null)
            {
                this.editor.relative(this).x(1F, -EDITOR_WIDTH).w(EDITOR_WIDTH).h(1F);
                this.add(this.editor);
            }
            else
            {
                this.editor.relative(target).w(1F).h(1F);
                target.add(this.editor);
            }

            this.editor.setVisible(this.propertiesVisible);
        }

        this.layoutView();
    }

    /** The view gives way to the keyframe's fields while they are docked and shown. */
    private void layoutView()
    {
        boolean docked = this.editor != null && this.editor.getParent() == this && this.propertiesVisible;

        this.view.resetFlex().relative(this).w(1F, docked ? -EDITOR_WIDTH : 0).h(1F);

        if (this.getParent() != null)
        {
            this.resize();
        }
    }

    /**
     * The bone picked in the pose fields of the keyframe, with whether it is picked in the
     * overlay; null as long as no bone is picked (these fields have no pose editor).
     */
    public Pair<String, Boolean> getBone()
    {
        return null;
    }

    /** The element the keyframe's fields go into; null: they dock at the editor's right edge. */
    public UIElement getTarget()
    {
        return null;
    }

    public boolean isPropertiesVisible()
    {
        return this.propertiesVisible;
    }

    /** Shows or hides the keyframe's fields and the docked panel. */
    public void setPropertiesVisible(boolean visible)
    {
        this.propertiesVisible = visible;

        if (this.editor != null)
        {
            this.editor.setVisible(visible);
        }

        if (this.fremdesPanel != null)
        {
            this.fremdesPanel.setVisible(visible);
        }

        this.layoutView();
    }
}
