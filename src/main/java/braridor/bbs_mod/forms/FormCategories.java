package braridor.bbs_mod.forms;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.forms.categories.FormCategory;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.importers.types.ModelDropImporter;
import braridor.bbs_mod.forms.sections.ExtraFormSection;
import braridor.bbs_mod.resources.Link;

/**
 * The categories of forms that the form pickers offer; the "extra" category holds one form of
 * each registered form type, the "models" category a model form of each installed model.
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

    /** The categories set up, then the models installed by now. */
    public List<FormCategory> getAllCategories()
    {
        List<FormCategory> all = new ArrayList<>(this.categories);

        all.add(this.getModels());

        return all;
    }

    /** A model form for each folder of the assets' <code>models/</code> that holds a <code>model.&lt;ext&gt;</code>. */
    private FormCategory getModels()
    {
        FormCategory models = new FormCategory("models");
        File[] folders = BBSMod.getAssetsFolder() == null ? null : BBSMod.getAssetsPath("models").listFiles(File::isDirectory);

        if (folders == null)
        {
            return models;
        }

        Arrays.sort(folders);

        for (File folder : folders)
        {
            for (String extension : ModelDropImporter.MODEL_EXTENSIONS)
            {
                if (new File(folder, "model" + extension).isFile())
                {
                    ModelForm form = new ModelForm();

                    form.model.set(folder.getName());
                    models.addForm(form);

                    break;
                }
            }
        }

        return models;
    }
}
