/*
 * A dashboard page filled entirely by a form palette. setForm puts a chosen form on the local
 * player's morph, if the player has one.
 */
package braridor.bbs_mod.ui.morphing;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.morphing.Morph;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanel;
import braridor.bbs_mod.ui.forms.UIFormPalette;

import net.minecraft.client.Minecraft;

/**
 * The dashboard's morphing page: the form palette, and the player's morph.
 */
public class UIMorphingPanel extends UIDashboardPanel
{
    public final UIFormPalette palette = new UIFormPalette(null);

    public UIMorphingPanel(UIDashboard dashboard)
    {
        super(dashboard);

        // The palette takes the panel's full width and height, so it is the panel's whole content.
        this.palette.relative(this).w(1F).h(1F);
        this.add(this.palette);
    }

    /** Morphs the player into the form. */
    protected void setForm(Form form)
    {
        Morph morph = Morph.getMorph(Minecraft.getInstance().player);

        // When getMorph returns null, nothing changes and the form is dropped.
        if (morph != null)
        {
            morph.setForm(form);
        }
    }
}
