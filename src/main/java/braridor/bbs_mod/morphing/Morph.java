package braridor.bbs_mod.morphing;

import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.FormUtils;
import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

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

    /**
     * Die Form samt ihrer Art als Tag; null ohne Form.
     */
    public Tag toNbt()
    {
        if (this.form == null)
        {
            return null;
        }

        CompoundTag tag = new CompoundTag();

        tag.putString("form", DataToString.toString(FormUtils.toData(this.form)));

        return tag;
    }

    /**
     * Liest die mit {@link #toNbt()} gespeicherte Form; ohne lesbare Form bleibt keine Form.
     */
    public void fromNbt(CompoundTag tag)
    {
        this.form = DataToString.fromString(tag.getStringOr("form", null)) instanceof MapType data ? FormUtils.fromData(data) : null;
    }
}
