package braridor.bbs_mod.film.replays;

import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.forms.FormUtils;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueGroup;

/**
 * Wert mit einer Form (oder keiner). Die Form haengt unter diesem Wert, damit Aenderungen an ihr
 * bis zum Film gemeldet werden; Pfade fuehren ueber diesen Wert direkt zu ihren Eigenschaften.
 * Gespeichert mit {@link FormUtils#toData}.
 */
public class ValueForm extends BaseValueGroup
{
    private Form form;

    public ValueForm(String id)
    {
        super(id);
    }

    public Form get()
    {
        return this.form;
    }

    public void set(Form form)
    {
        if (this.form == form)
        {
            return;
        }

        this.preNotify();
        this.setDirect(form);
        this.postNotify();
    }

    private void setDirect(Form form)
    {
        if (this.form != null && this.form.getParent() == this)
        {
            this.form.setParent(null);
        }

        this.form = form;

        if (form != null)
        {
            form.setParent(this);
        }
    }

    @Override
    public List<BaseValue> getAll()
    {
        return this.form == null ? Collections.emptyList() : this.form.getAll();
    }

    /**
     * Die Eigenschaft der Form mit dieser Kennung; die Kennung der Form selbst ergibt die Form.
     */
    @Override
    public BaseValue get(String id)
    {
        if (this.form == null)
        {
            return null;
        }

        return id.equals(this.form.getId()) ? this.form : this.form.get(id);
    }

    @Override
    public BaseType toData()
    {
        return this.form == null ? null : FormUtils.toData(this.form);
    }

    @Override
    public void fromData(BaseType data)
    {
        this.setDirect(BaseType.isMap(data) ? FormUtils.fromData(data.asMap()) : null);
    }
}
