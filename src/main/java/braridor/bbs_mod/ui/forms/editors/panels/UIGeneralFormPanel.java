/*
 * Edits the visibility and the lighting that every form has. The toggle and the trackpad write
 * straight into the form's values, and startEdit fills both controls from the form.
 */
package braridor.bbs_mod.ui.forms.editors.panels;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.forms.editors.forms.UIForm;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.utils.UI;

/**
 * The page every form's editor has: the values all forms share (visible, lighting).
 */
public class UIGeneralFormPanel extends UIFormPanel<Form>
{
    public final UIToggle visible;
    public final UITrackpad lighting;

    public UIGeneralFormPanel(UIForm editor)
    {
        super(editor);

        // Both callbacks write to the form given by the last startEdit, so they need startEdit to
        // have run before any input.
        this.visible = new UIToggle(IKey.raw("Visible"), (toggle) -> this.form.visible.set(toggle.getValue()));
        // Lighting is kept between 0 and 1; for example, 0.5 is stored as 0.5F.
        this.lighting = new UITrackpad((value) -> this.form.lighting.set(value.floatValue())).limit(0, 1);

        this.options.add(this.visible, UI.labelRow(IKey.raw("Lighting"), this.lighting));
    }

    @Override
    public void startEdit(Form form)
    {
        super.startEdit(form);

        this.visible.setValue(form.visible.get());
        this.lighting.setValue(form.lighting.get());
    }
}
