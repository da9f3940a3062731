package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * Verschiebung, Skalierung und Drehung; gespeichert wie ein Transform-Keyframe.
 */
public class ValueTransform extends BaseValueBasic<Transform>
{
    public ValueTransform(String id, Transform value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        return KeyframeFactories.TRANSFORM.toData(this.value);
    }

    @Override
    public void fromData(BaseType data)
    {
        this.value = KeyframeFactories.TRANSFORM.fromData(data);
    }
}
