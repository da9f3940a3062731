/*
 * Groups the IK debug settings: an on/off switch that is off by default, an xray switch that is on
 * by default, and target and pole markers that each start with shape 1.
 */
package braridor.bbs_mod.settings.values.ui;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;

/**
 * Anzeige der IK-Ketten: an/aus, durch Geometrie hindurch (xray), Ziel- und Pol-Marker.
 */
public class ValueIKDebug extends ValueGroup
{
    public final ValueBoolean enabled = new ValueBoolean("enabled", false);
    public final ValueBoolean xray = new ValueBoolean("xray", true);
    public final ValueDebugElement target = new ValueDebugElement("target", 1);
    public final ValueDebugElement pole = new ValueDebugElement("pole", 1);

    public ValueIKDebug(String id)
    {
        super(id);

        this.add(this.enabled);
        this.add(this.xray);
        this.add(this.target);
        this.add(this.pole);
    }
}
