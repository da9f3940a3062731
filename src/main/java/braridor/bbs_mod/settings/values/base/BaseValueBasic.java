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
        this.set(value, 0);
    }

    /**
     * Setzt den Inhalt mit Aenderungsmeldung (Kennung {@code flag}); ein gleicher Inhalt aendert
     * nichts.
     */
    public void set(T value, int flag)
    {
        if (Objects.equals(this.value, value))
        {
            return;
        }

        this.preNotify(flag);
        this.value = value;
        this.postNotify(flag);
    }
}
