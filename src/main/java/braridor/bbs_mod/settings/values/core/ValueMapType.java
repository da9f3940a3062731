/*
 * Holds an optional data map as a setting that starts unset; writing and reading both pass the map
 * through copy(), and writing an unset value returns null.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * A data map kept as it is (null when not set).
 */
public class ValueMapType extends BaseValueBasic<MapType>
{
    public ValueMapType(String id)
    {
        super(id, null);
    }

    @Override
    public BaseType toData()
    {
        return this.value == null ? null : this.value.copy();
    }

    @Override
    public void fromData(BaseType data)
    {
        // Any data that is not a map clears the value to null.
        this.value = BaseType.isMap(data) ? data.asMap().copy() : null;
    }
}
