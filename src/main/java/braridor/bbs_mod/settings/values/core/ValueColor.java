/*
 * Saves a Color as one int of ARGB bits and reads numeric data back through Color.rgba.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.utils.colors.Color;

/**
 * Farbe samt Alpha; gespeichert als ARGB-Zahl.
 */
public class ValueColor extends BaseValueBasic<Color>
{
    public ValueColor(String id, Color value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        // A null color is saved as 0xFFFFFFFF, so the stored form is always a number.
        return new IntType(this.value == null ? 0xFFFFFFFF : this.value.getARGBColor());
    }

    @Override
    public void fromData(BaseType data)
    {
        // Non-numeric data is ignored and the current color stays. The field is set directly,
        // without change notification.
        if (data instanceof NumericType number)
        {
            this.value = Color.rgba(number.intValue());
        }
    }
}
