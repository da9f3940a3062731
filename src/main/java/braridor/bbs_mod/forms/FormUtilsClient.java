package braridor.bbs_mod.forms;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.framework.UIContext;

/**
 * Client-side helpers for forms.
 */
public class FormUtilsClient
{
    /**
     * Draws the form as a thumbnail into the rectangle x1, y1, x2, y2 of the UI.
     */
    public static void renderUI(Form form, UIContext context, int x1, int y1, int x2, int y2)
    {
    }
}
