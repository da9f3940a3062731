package braridor.bbs_mod.cubic.model;

import braridor.bbs_mod.settings.values.core.ValueString;

/**
 * A model's own settings.
 */
public class ModelConfig
{
    /** The pose group whose bones the model shares (empty: the model's own id). */
    public final ValueString poseGroup = new ValueString("pose_group", "");
}
