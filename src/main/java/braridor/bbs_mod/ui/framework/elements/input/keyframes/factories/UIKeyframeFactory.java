/*
 * Builds the fields for one keyframe: an integer trackpad for its tick, plus a number trackpad
 * when the value is a Double, or transform fields when it is a Transform. Each edit writes
 * straight into the keyframe and then calls the view's changed. The fields sit in a fixed column,
 * with the tick at the top and the value below it.
 */
package braridor.bbs_mod.ui.framework.elements.input.keyframes.factories;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * The fields of the picked keyframe: its tick and, for number and transform channels, its value.
 */
public class UIKeyframeFactory extends UIElement
{
    private final Keyframe keyframe;
    private final UIKeyframes view;
    private final UITrackpad tick;
    private final UITrackpad value;

    @SuppressWarnings("unchecked")
    public UIKeyframeFactory(Keyframe keyframe, UIKeyframes view)
    {
        this.keyframe = keyframe;
        this.view = view;

        this.tick = new UITrackpad((v) ->
        {
            // The trackpad value is rounded to a whole tick before it is set.
            this.keyframe.setTick((float) Math.round(v), true);
            this.view.changed();
        });
        this.tick.integer();
        this.tick.setValue(keyframe.getTick());
        this.tick.relative(this).x(4).y(4).w(1F, -8).h(20);
        this.add(this.tick);

        // The value fields are chosen once, from the value's type when the factory is built.
        if (keyframe.getValue() instanceof Double number)
        {
            this.value = new UITrackpad((v) ->
            {
                this.keyframe.setValue(v, true);
                this.view.changed();
            });
            this.value.setValue(number);
            this.value.relative(this).x(4).y(28).w(1F, -8).h(20);
            this.add(this.value);
        }
        else
        {
            // Null for every non-Double value, transform values included; the transform fields are
            // not held in a field.
            this.value = null;
        }

        if (keyframe.getValue() instanceof Transform)
        {
            UIKeyframePropTransform transform = new UIKeyframePropTransform(keyframe, view);

            // Double and Transform exclude each other, so these fields reuse the value trackpad's
            // y of 28. No height is set here, unlike for the trackpads.
            transform.relative(this).x(4).y(28).w(1F, -8);
            this.add(transform);
        }
    }

    public Keyframe getKeyframe()
    {
        return this.keyframe;
    }

    @Override
    public void render(UIContext context)
    {
        // The background is drawn before the children so the fields sit on top of it.
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), 0xFF202020);

        super.render(context);
    }
}
