/*
 * Editor for light forms: it creates a UILightFormPanel as the default panel, registers it under a
 * "Light" tab with a sphere icon, then adds the standard panels.
 */
package braridor.bbs_mod.ui.forms.editors.forms;

import braridor.bbs_mod.forms.forms.LightForm;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.forms.editors.panels.UILightFormPanel;
import braridor.bbs_mod.ui.utils.icons.Icons;

public class UILightForm extends UIForm<LightForm>
{
    public UILightForm()
    {
        super();

        this.defaultPanel = new UILightFormPanel(this);

        this.registerPanel(this.defaultPanel, IKey.raw("Light"), Icons.SPHERE);
        this.registerDefaultPanels();
    }
}
