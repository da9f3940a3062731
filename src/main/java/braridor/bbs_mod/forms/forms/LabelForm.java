package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueColor;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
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

    public LabelForm()
    {
        super();

        this.add(this.text);
        this.add(this.color);
        this.add(this.background);
        this.add(this.billboard);
        this.add(this.shaderShadow);
    }
}
