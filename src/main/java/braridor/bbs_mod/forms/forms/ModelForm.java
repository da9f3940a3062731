package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueLink;
import braridor.bbs_mod.settings.values.core.ValueShapeKeys;
import braridor.bbs_mod.settings.values.core.ValueString;

/**
 * Form aus einem Modell der Editor-Assets (<code>models/&lt;model&gt;/</code>) mit optional eigener Textur.
 */
public class ModelForm extends Form
{
    public final ValueString model = new ValueString("model", "");
    public final ValueLink texture = new ValueLink("texture", null);
    public final ValueShapeKeys shapeKeys = new ValueShapeKeys("shape_keys");

    public ModelForm()
    {
        this.add(this.model);
        this.add(this.texture);
        this.add(this.shapeKeys);
    }
}
