/*
 * Holds a Point as a setting value. It is written out as a list of three doubles, x then y then z,
 * and read back from such a list.
 */
package braridor.bbs_mod.camera.data;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * Wert mit einem Punkt; gespeichert als Liste [x, y, z].
 */
public class ValuePoint extends BaseValueBasic<Point>
{
    public ValuePoint(String id, Point value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        ListType list = new ListType();

        list.add(new DoubleType(this.value.x));
        list.add(new DoubleType(this.value.y));
        list.add(new DoubleType(this.value.z));

        return list;
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not a list, or that has fewer than three entries, is ignored and the
        // current point stays. Entries after the third are skipped.
        if (BaseType.isList(data) && data.asList().size() >= 3)
        {
            ListType list = data.asList();

            this.value = new Point(list.getDouble(0), list.getDouble(1), list.getDouble(2));
        }
    }
}
