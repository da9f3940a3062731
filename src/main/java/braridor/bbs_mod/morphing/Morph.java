package braridor.bbs_mod.morphing;

import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.world.entity.Entity;

/**
 * Die Form, in die sich ein Spieler verwandelt hat.
 */
public class Morph
{
    private Form form;

    public static Morph getMorph(Entity entity)
    {
        return entity instanceof IMorphProvider provider ? provider.getMorph() : null;
    }

    public Form getForm()
    {
        return this.form;
    }

    public void setForm(Form form)
    {
        this.form = form;
    }
}
