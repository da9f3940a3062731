package braridor.bbs_mod.settings.values.base;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.NumericType;

/**
 * Zahlwert, der beim Setzen auf [min, max] begrenzt wird.
 */
public abstract class BaseValueNumber<T extends Number & Comparable<T>> extends BaseKeyframeFactoryValue<T>
{
    protected T min;
    protected T max;

    private float[] dragWerte;
    private Double dragIncrement;

    public BaseValueNumber(String id, T value, T min, T max)
    {
        super(id, value);

        this.min = min;
        this.max = max;
    }

    public T getMin()
    {
        return this.min;
    }

    public T getMax()
    {
        return this.max;
    }

    /**
     * Zugschritte fuer Eingabefelder (fein, normal, grob), oder {@code null} fuer die Vorgabe des
     * Felds.
     */
    public float[] getDragWerte()
    {
        return this.dragWerte;
    }

    /**
     * Schrittweite beim Ziehen, oder {@code null} fuer die Vorgabe des Felds.
     */
    public Double getDragIncrement()
    {
        return this.dragIncrement;
    }

    public BaseValueNumber<T> dragWerte(float fein, float normal, float grob)
    {
        this.dragWerte = new float[] {fein, normal, grob};

        return this;
    }

    public BaseValueNumber<T> dragIncrement(double increment)
    {
        this.dragIncrement = increment;

        return this;
    }

    protected T clamp(T value)
    {
        if (value.compareTo(this.min) < 0)
        {
            return this.min;
        }

        if (value.compareTo(this.max) > 0)
        {
            return this.max;
        }

        return value;
    }

    @Override
    public void set(T value, int flag)
    {
        super.set(this.clamp(value), flag);
    }

    @Override
    public void fromData(BaseType data)
    {
        if (data instanceof NumericType number)
        {
            this.value = this.clamp(this.fromNumber(number));
        }
    }

    /**
     * Die gespeicherte Zahl im Typ dieses Werts.
     */
    protected abstract T fromNumber(NumericType number);
}
