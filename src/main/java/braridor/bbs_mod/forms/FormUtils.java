package braridor.bbs_mod.forms;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValue;

/**
 * Speichern, Laden und Kopieren von Formen ueber ihre registrierte Art.
 */
public class FormUtils
{
    /**
     * Die Werte der Form samt ihrer Art unter <code>id</code>.
     */
    public static MapType toData(Form form)
    {
        MapType data = (MapType) form.toData();

        data.putString("id", form.getFormId());

        return data;
    }

    /**
     * Eine neue Form der gespeicherten Art mit den gespeicherten Werten; null bei unbekannter Art.
     */
    public static Form fromData(MapType data)
    {
        if (data == null || !data.has("id"))
        {
            return null;
        }

        Form form = BBSMod.getForms().create(Link.create(data.getString("id")));

        if (form != null)
        {
            form.fromData(data);
        }

        return form;
    }

    /** The outermost form the form is a body part of (through its parents); the form itself when it is none's. */
    public static Form getRoot(Form form)
    {
        Form root = form;

        for (BaseValue value = form.getParent(); value != null; value = value.getParent())
        {
            if (value instanceof Form parent)
            {
                root = parent;
            }
        }

        return root;
    }

    public static Form copy(Form form)
    {
        return form == null ? null : fromData(toData(form));
    }
}
