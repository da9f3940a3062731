/*
 * Holds a transform setting whose reading and writing go through the transform keyframe factory
 * handed to the base class.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.settings.values.base.BaseValueFactoryData;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Verschiebung, Skalierung und Drehung; gespeichert wie ein Transform-Keyframe.
 */
public class ValueTransform extends BaseValueFactoryData<Transform>
{
    public ValueTransform(String id, Transform value)
    {
        super(id, value, KeyframeFactories.TRANSFORM);
    }
}
