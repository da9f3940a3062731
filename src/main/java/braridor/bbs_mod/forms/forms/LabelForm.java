package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueColor;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.colors.Color;

/**
 * A line of text placed in the world like any other form.
 */
public class LabelForm extends Form
{
    public final ValueString text = new ValueString("text", "");
    public final ValueColor color = new ValueColor("color", Color.white());
    /** Fully transparent by default: no card behind the text. */
    public final ValueColor background = new ValueColor("background", new Color(0F, 0F, 0F, 0F));
    /** Turns the text to face the camera. */
    public final ValueBoolean billboard = new ValueBoolean("billboard", false);
    public final ValueBoolean shaderShadow = new ValueBoolean("shader_shadow", true);
    /** Adds the colour to the tint instead of multiplying it. */
    public final ValueBoolean additiveColor = new ValueBoolean("additive_color", false);
    /** Wrap width in text pixels; 10 or less keeps the text on one line. */
    public final ValueInt max = new ValueInt("max", 0);
    /** Where the text block hangs on its origin: 0 left/top, 1 right/bottom. */
    public final ValueFloat anchorX = new ValueFloat("anchor_x", 0.5F);
    public final ValueFloat anchorY = new ValueFloat("anchor_y", 0.5F);
    /** Margin of the card around the text, in text pixels. */
    public final ValueFloat offset = new ValueFloat("offset", 2F);

    public LabelForm()
    {
        super();

        this.add(this.text);
        this.add(this.color);
        this.add(this.background);
        this.add(this.billboard);
        this.add(this.shaderShadow);
        this.add(this.additiveColor);
        this.add(this.max);
        this.add(this.anchorX);
        this.add(this.anchorY);
        this.add(this.offset);
    }
}
