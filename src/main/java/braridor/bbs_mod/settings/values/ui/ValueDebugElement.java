/*
 * Groups a visibility switch, a shape number and a size for one debug marker, added as children in
 * that order.
 */
package braridor.bbs_mod.settings.values.ui;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

/**
 * Ein Marker der Debug-Anzeige: sichtbar, Form (Kennung der Markerform) und Groesse.
 */
public class ValueDebugElement extends ValueGroup
{
    public final ValueBoolean visible = new ValueBoolean("visible", true);
    public final ValueInt shape;
    public final ValueFloat size = new ValueFloat("size", 1F, 0.05F, 10F);

    public ValueDebugElement(String id, int shape)
    {
        super(id);

        // Bounded from 0 upward; size runs from 0.05 to 10, with 1 as its default.
        this.shape = new ValueInt("shape", shape, 0, Integer.MAX_VALUE);

        this.add(this.visible);
        this.add(this.shape);
        this.add(this.size);
    }
}
