package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueColor;
import braridor.bbs_mod.settings.values.core.ValueLink;
import braridor.bbs_mod.settings.values.core.ValueMapType;
import braridor.bbs_mod.settings.values.core.ValuePose;
import braridor.bbs_mod.settings.values.core.ValueShapeKeys;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Form aus einem Modell der Editor-Assets (<code>models/&lt;model&gt;/</code>) mit optional eigener Textur.
 */
public class ModelForm extends Form
{
    public final ValueString model = new ValueString("model", "");
    public final ValueLink texture = new ValueLink("texture", null);
    public final ValueColor color = new ValueColor("color", Color.white());
    public final ValueShapeKeys shapeKeys = new ValueShapeKeys("shape_keys");
    public final ValuePose pose = new ValuePose("pose", new Pose());
    /** The form's own IK set-up (chains and joints); null uses none. */
    public final ValueMapType ik = new ValueMapType("ik");

    public ModelForm()
    {
        this.add(this.model);
        this.add(this.texture);
        this.add(this.color);
        this.add(this.shapeKeys);
        this.add(this.pose);
        this.add(this.ik);
    }

    /** The model's id, as long as the form has one. */
    @Override
    public String getDisplayName()
    {
        return this.model.get().isEmpty() ? super.getDisplayName() : this.model.get();
    }
}
