package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.settings.values.base.BaseValueFactoryData;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * A pose of a model form; stored like a pose keyframe.
 */
public class ValuePose extends BaseValueFactoryData<Pose>
{
    public ValuePose(String id, Pose value)
    {
        super(id, value, KeyframeFactories.POSE);
    }
}
