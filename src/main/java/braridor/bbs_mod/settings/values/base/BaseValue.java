package braridor.bbs_mod.settings.values.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.utils.DataPath;

/**
 * Ein benannter Wert in einem Baum von Werten (Clip, Form, Einstellungen).
 *
 * <p>Aenderungen laufen zwischen {@link #preNotify(int)} und {@link #postNotify(int)}; beide
 * melden sich bei diesem Wert und allen Vorfahren ueber {@link #onPreChange}/{@link #onPostChange},
 * mit dem geaenderten Wert und der Kennung der Aenderung (0 = einfache Aenderung; die Aufrufer
 * geben z. B. 1 bei Umbauten einer Liste).</p>
 */
public abstract class BaseValue
{
    protected String id;
    protected BaseValue parent;
    protected boolean visible = true;

    public BaseValue(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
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

    /**
     * Nicht in der Oberflaeche zeigen.
     */
    public BaseValue invisible()
    {
        this.visible = false;

        return this;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    /**
     * Pfad von {@code ancestor} (ausschliesslich) bis zu diesem Wert; leer fuer {@code ancestor}
     * selbst, {@code null}, wenn {@code ancestor} kein Vorfahr ist.
     */
    public DataPath getRelativePath(BaseValue ancestor)
    {
        List<String> ids = new ArrayList<>();
        BaseValue value = this;

        while (value != ancestor)
        {
            if (value == null)
            {
                return null;
            }

            ids.add(value.getId());
            value = value.parent;
        }

        Collections.reverse(ids);

        DataPath path = new DataPath();

        path.strings.addAll(ids);

        return path;
    }

    /**
     * Gespeicherte Form des Werts; {@code null}, wenn er nichts speichert.
     */
    public BaseType toData()
    {
        return null;
    }

    /**
     * Liest die gespeicherte Form ohne Aenderungsmeldung; unpassende Daten werden ignoriert.
     */
    public void fromData(BaseType data)
    {}

    public void preNotify()
    {
        this.preNotify(0);
    }

    public void preNotify(int flag)
    {
        for (BaseValue value = this; value != null; value = value.parent)
        {
            value.onPreChange(this, flag);
        }
    }

    public void postNotify()
    {
        this.postNotify(0);
    }

    public void postNotify(int flag)
    {
        for (BaseValue value = this; value != null; value = value.parent)
        {
            value.onPostChange(this, flag);
        }
    }

    /**
     * Vor einer Aenderung von {@code changed} (dieser Wert oder ein Nachfahr).
     */
    protected void onPreChange(BaseValue changed, int flag)
    {}

    /**
     * Nach einer Aenderung von {@code changed} (dieser Wert oder ein Nachfahr).
     */
    protected void onPostChange(BaseValue changed, int flag)
    {}

    /**
     * Aendert den Wert zwischen preNotify und postNotify.
     */
    public static <T extends BaseValue> void edit(T value, Consumer<T> consumer)
    {
        edit(value, 0, consumer);
    }

    public static <T extends BaseValue> void edit(T value, int flag, Consumer<T> consumer)
    {
        value.preNotify(flag);
        consumer.accept(value);
        value.postNotify(flag);
    }
}
