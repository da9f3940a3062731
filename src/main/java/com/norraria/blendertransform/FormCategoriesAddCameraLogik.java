/*
 * Adds an AnchorForm named "Camera" to the Extra category of the form picker unless one is already
 * there, so repeated calls never add a second copy. Nothing happens when the extras section or its
 * Extra category is null. cameraInjected becomes true both when a match is found and when the form
 * is added, and any Throwable is logged as a warning instead of propagating.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.forms.FormCategories;
import braridor.bbs_mod.forms.categories.FormCategory;
import braridor.bbs_mod.forms.forms.AnchorForm;
import braridor.bbs_mod.forms.sections.ExtraFormSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FormCategoriesAddCameraLogik
{
    private FormCategoriesAddCameraLogik()
    {}

    private static final Logger BBSTOOLS_CAM_LOG = LoggerFactory.getLogger("bbstools/form-camera");
    private static boolean cameraInjected;

    public static void injectCameraIntoExtraCategory(FormCategories self)
    {
        try
        {
            ExtraFormSection extras = self.getExtraForms();

            if (extras == null)
            {
                return;
            }

            FormCategory extra = extras.getExtraCategory();

            if (extra == null)
            {
                return;
            }

            /* Already present: nothing to add */
            for (Object form : extra.getDirectForms())
            {
                // A match needs an AnchorForm whose name value is non-null and exactly "Camera";
                // the case must match.
                if (form instanceof AnchorForm a && a.name != null && "Camera".equals(a.name.get()))
                {
                    cameraInjected = true;
                    return;
                }
            }

            AnchorForm cameraTemplate = new AnchorForm();

            cameraTemplate.name.set("Camera");
            extra.addForm(cameraTemplate);

            cameraInjected = true;
            BBSTOOLS_CAM_LOG.info("Injected 'Camera' AnchorForm template into form picker's Extra category");
        }
        catch (Throwable t)
        {
            BBSTOOLS_CAM_LOG.warn("Failed to inject Camera form into picker: {}", t.toString());
        }
    }
}
