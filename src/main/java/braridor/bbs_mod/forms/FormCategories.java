package braridor.bbs_mod.forms;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.forms.categories.FormCategory;
import braridor.bbs_mod.forms.sections.ExtraFormSection;
import braridor.bbs_mod.resources.Link;

/**
 * The categories of forms that the form pickers offer; the "extra" category holds one form of
 * each registered form type.
 */
public class FormCategories
{
    private final List<FormCategory> categories = new ArrayList<>();
    private ExtraFormSection extraForms;

    public void setup()
    {
        FormCategory extra = new FormCategory("extra");

        this.categories.clear();

        for (Link type : BBSMod.getForms().getKeys())
        {
            extra.addForm(BBSMod.getForms().create(type));
        }

        this.categories.add(extra);
        this.extraForms = new ExtraFormSection(extra);
    }

    /** The section with the extra category, or null before {@link #setup}. */
    public ExtraFormSection getExtraForms()
    {
        return this.extraForms;
    }

    public List<FormCategory> getAllCategories()
    {
        return this.categories;
    }
}
