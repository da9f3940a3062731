/*
 * Holds an int setting written as int data, with the full int range as its bounds by default. A
 * subtype, INTEGER unless color() or colorAlpha() is called, marks how the number is meant, and
 * toData does not write it.
 */
package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;

public class ValueInt extends BaseValueNumber<Integer>
{
    /**
     * Wie die Zahl gemeint ist: eine Zahl oder eine Farbe (RGB bzw. ARGB).
     */
    public enum Subtype
    {
        INTEGER, COLOR, COLOR_ALPHA
    }

    /**
     * Changed only by color() and colorAlpha(), which return this so they can be chained onto the
     * constructor in a field initializer.
     */
    private Subtype subtype = Subtype.INTEGER;

    public ValueInt(String id, int value)
    {
        this(id, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public ValueInt(String id, int value, int min, int max)
    {
        super(id, value, min, max);
    }

    public Subtype getSubtype()
    {
        return this.subtype;
    }

    /**
     * Die Zahl ist eine RGB-Farbe.
     */
    public ValueInt color()
    {
        this.subtype = Subtype.COLOR;

        return this;
    }

    /**
     * Die Zahl ist eine ARGB-Farbe.
     */
    public ValueInt colorAlpha()
    {
        this.subtype = Subtype.COLOR_ALPHA;

        return this;
    }

    @Override
    public BaseType toData()
    {
        return new IntType(this.value);
    }

    @Override
    protected Integer fromNumber(NumericType number)
    {
        return number.intValue();
    }
}
