/*
 * Describes a light source as a form whose settings are bounded values added to the form in the
 * constructor. type picks point (0) or spot (1), and isSpot() tests for the spot case. The cone
 * angle and cone softness are among the settings kept for both types.
 */
package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueColor;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.colors.Color;

/**
 * A light source placed like any other form.
 */
public class LightForm extends Form
{
    /**
     * These two constants match the 0..1 range that the type value allows.
     */
    public static final int TYPE_POINT = 0;
    public static final int TYPE_SPOT = 1;

    public final ValueBoolean enabled = new ValueBoolean("enabled", true);
    /**
     * The level runs from 0 to 15 and starts at 15.
     */
    public final ValueInt level = new ValueInt("level", 15, 0, 15);
    public final ValueInt type = new ValueInt("type", TYPE_POINT, 0, 1);
    public final ValueColor color = new ValueColor("color", Color.white());
    /**
     * Each float value is given as a name, a default, a minimum and a maximum. For example,
     * intensity starts at 1 within 0 to 1000.
     */
    public final ValueFloat intensity = new ValueFloat("intensity", 1F, 0F, 1000F);
    public final ValueFloat radius = new ValueFloat("radius", 8F, 0F, 256F);
    public final ValueFloat coneAngle = new ValueFloat("cone_angle", 30F, 0F, 90F);
    public final ValueFloat coneSoftness = new ValueFloat("cone_softness", 0.15F, 0F, 1F);
    public final ValueFloat falloff = new ValueFloat("falloff", 2F, 0F, 8F);

    public LightForm()
    {
        super();

        // Each setting is added in the order it is declared.
        this.add(this.enabled);
        this.add(this.level);
        this.add(this.type);
        this.add(this.color);
        this.add(this.intensity);
        this.add(this.radius);
        this.add(this.coneAngle);
        this.add(this.coneSoftness);
        this.add(this.falloff);
    }

    public boolean isSpot()
    {
        // Only type 1 counts as a spot light; type 0 is a point light.
        return this.type.get() == TYPE_SPOT;
    }
}
