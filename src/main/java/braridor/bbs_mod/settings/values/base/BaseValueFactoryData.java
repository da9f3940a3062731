/*
 * Stores a single value through an IKeyframeFactory, so it saves and loads in the form that
 * factory gives keyframes of type T.
 */
package braridor.bbs_mod.settings.values.base;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.utils.keyframes.factories.IKeyframeFactory;

/**
 * Wert, gespeichert wie ein Keyframe seiner Art.
 */
public abstract class BaseValueFactoryData<T> extends BaseValueBasic<T>
{
    private final IKeyframeFactory<T> factory;

    public BaseValueFactoryData(String id, T value, IKeyframeFactory<T> factory)
    {
        super(id, value);

        this.factory = factory;
    }

    @Override
    public BaseType toData()
    {
        return this.factory.toData(this.value);
    }

    @Override
    public void fromData(BaseType data)
    {
        // Assigns the field directly, so loading sends no change notification and skips the
        // equality check in set.
        this.value = this.factory.fromData(data);
    }
}
