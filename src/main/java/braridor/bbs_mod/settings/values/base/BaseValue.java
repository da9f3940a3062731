package braridor.bbs_mod.settings.values.base;

import java.util.function.Consumer;

/**
 * Ein benannter Wert in einem Baum von Werten (Clip, Form, Einstellungen).
 */
public abstract class BaseValue
{
    protected String id;
    protected BaseValue parent;

    public BaseValue(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    public BaseValue getParent()
    {
        return this.parent;
    }

    public void setParent(BaseValue parent)
    {
        this.parent = parent;
    }

    public BaseValue getRoot()
    {
        BaseValue value = this;

        while (value.parent != null)
        {
            value = value.parent;
        }

        return value;
    }

    public void preNotify()
    {
        if (this.parent != null)
        {
            this.parent.preNotify();
        }
    }

    public void postNotify()
    {
        if (this.parent != null)
        {
            this.parent.postNotify();
        }
    }

    /**
     * Aendert den Wert zwischen preNotify und postNotify.
     */
    public static <T extends BaseValue> void edit(T value, Consumer<T> consumer)
    {
        value.preNotify();
        consumer.accept(value);
        value.postNotify();
    }
}
