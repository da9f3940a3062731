package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * A number field that also shows where its value lies between its limits, as a bar along its
 * bottom edge.
 */
public class UISliderTrackpad extends UITrackpad
{
    public UISliderTrackpad(Consumer<Double> callback)
    {
        super(callback);
    }

    @Override
    public void render(UIContext context)
    {
        super.render(context);

        if (Double.isFinite(this.min) && Double.isFinite(this.max) && this.max > this.min)
        {
            double anteil = (this.value - this.min) / (this.max - this.min);
            int breite = (int) Math.round((this.area.w - 2) * anteil);

            context.batcher.box(this.area.x + 1, this.area.ey() - 3, this.area.x + 1 + breite, this.area.ey() - 1, 0xff4772b3);
        }
    }
}
