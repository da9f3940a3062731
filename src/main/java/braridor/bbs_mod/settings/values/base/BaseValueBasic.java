package braridor.bbs_mod.settings.values.base;

import java.util.Objects;

/**
 * Wert mit einem einzelnen Inhalt.
 */
public abstract class BaseValueBasic<T> extends BaseValue
{
    protected T value;

    public BaseValueBasic(String id, T value)
    {
        super(id);

        this.value = value;
    }

    public T get()
    {
        return this.value;
    }

    public void set(T value)
    {
        if (Objects.equals(this.value, value))
        {
            return;
        }

        this.preNotify();
        this.value = value;
        this.postNotify();
    }
}
