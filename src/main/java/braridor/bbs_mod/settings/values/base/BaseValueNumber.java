package braridor.bbs_mod.settings.values.base;

/**
 * Zahlwert, der beim Setzen auf [min, max] begrenzt wird.
 */
public abstract class BaseValueNumber<T extends Number & Comparable<T>> extends BaseValueBasic<T>
{
    protected T min;
    protected T max;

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

    @Override
    public void set(T value)
    {
        if (value.compareTo(this.min) < 0)
        {
            value = this.min;
        }
        else if (value.compareTo(this.max) > 0)
        {
            value = this.max;
        }

        super.set(value);
    }
}
