package braridor.bbs_mod.forms.sections;

import braridor.bbs_mod.forms.categories.FormCategory;

/** The section of the form pickers with the "extra" category: one form of each registered type. */
public class ExtraFormSection
{
    private final FormCategory extraCategory;

    public ExtraFormSection(FormCategory extraCategory)
    {
        this.extraCategory = extraCategory;
    }

    public FormCategory getExtraCategory()
    {
        return this.extraCategory;
    }
}
