package braridor.bbs_mod.forms.categories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;

/**
 * A group of forms offered in the form pickers; <code>visible</code> carries the category's id,
 * under which the settings can switch the category off.
 */
public class FormCategory
{
    public final ValueBoolean visible;

    private final List<Form> forms = new ArrayList<>();

    public FormCategory(String id)
    {
        this.visible = new ValueBoolean(id, true);
    }

    public void addForm(Form form)
    {
        this.forms.add(form);
    }

    public List<Form> getForms()
    {
        return Collections.unmodifiableList(this.forms);
    }

    /** The forms put into this category itself. */
    public List<Form> getDirectForms()
    {
        return this.getForms();
    }
}
