/*
 * Keeps shape key weights in the ShapeKeys object made by the constructor, writing each name and
 * weight as a float entry of a data map and reading them back into that same object.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.obj.shapes.ShapeKeys;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * Shape-Key-Gewichte; gespeichert als Map Name → Gewicht.
 */
public class ValueShapeKeys extends BaseValueBasic<ShapeKeys>
{
    public ValueShapeKeys(String id)
    {
        super(id, new ShapeKeys());
    }

    @Override
    public BaseType toData()
    {
        MapType map = new MapType();

        this.value.shapeKeys.forEach(map::putFloat);

        return map;
    }

    @Override
    public void fromData(BaseType data)
    {
        // Cleared first, so reading data that is not a map leaves no weights rather than the old
        // ones.
        this.value.shapeKeys.clear();

        if (BaseType.isMap(data))
        {
            for (String key : data.asMap().keys())
            {
                this.value.shapeKeys.put(key, data.asMap().getFloat(key));
            }
        }
    }
}
