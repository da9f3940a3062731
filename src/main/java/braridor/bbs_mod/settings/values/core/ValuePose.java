package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * A pose of a model form; stored like a pose keyframe.
 */
public class ValuePose extends BaseValueBasic<Pose>
{
    public ValuePose(String id, Pose value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        return KeyframeFactories.POSE.toData(this.value);
    }

    @Override
    public void fromData(BaseType data)
    {
        this.value = KeyframeFactories.POSE.fromData(data);
    }
}
