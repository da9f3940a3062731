/*
 * Panel that edits a light form's enabled flag and light level. Its toggle and integer trackpad
 * write changes directly into the edited form, and startEdit copies the form's current values back
 * into both controls.
 */
package braridor.bbs_mod.ui.forms.editors.panels;

import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.forms.editors.forms.UIForm;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.utils.UI;

public class UILightFormPanel extends UIFormPanel<LightForm>
{
    public final UIToggle enabled;
    public final UITrackpad level;

    public UILightFormPanel(UIForm editor)
    {
        super(editor);

        this.enabled = new UIToggle(IKey.raw("Enabled"), (toggle) -> this.form.enabled.set(toggle.getValue()));
        // The level is limited to whole numbers from 0 to 15, and intValue truncates any
        // fractional input before it is stored.
        this.level = new UITrackpad((value) -> this.form.level.set(value.intValue())).integer().limit(0, 15);

        this.options.add(this.enabled, UI.labelRow(IKey.raw("Light level"), this.level));
    }

    @Override
    public void startEdit(LightForm form)
    {
        super.startEdit(form);

        this.enabled.setValue(form.enabled.get());
        this.level.setValue(form.level.get());
    }
}
