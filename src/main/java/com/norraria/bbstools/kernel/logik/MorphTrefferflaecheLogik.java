package com.norraria.bbstools.kernel.logik;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.morphing.IMorphProvider;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;

/**
 * Berechnet die Trefferflaeche einer Kreatur aus ihrer Morph-Form.
 */
public final class MorphTrefferflaecheLogik
{
    private MorphTrefferflaecheLogik()
    {}

    /**
     * @return die aus der Morph-Form abgeleiteten Hitbox-Abmessungen
     *     (beim Schleichen mit dem Schleich-Faktor der Hoehe), oder
     *     <code>null</code>, wenn keine Form mit aktiver Hitbox vorliegt
     *     und die Vanilla-Abmessungen bleiben sollen.
     */
    public static EntityDimensions trefferflaeche(Object traeger, EntityDimensions vanilla)
    {
        // Both types are required: the morph supplies the form, and the living entity supplies the
        // sneaking state.
        if (traeger instanceof IMorphProvider anbieter && traeger instanceof LivingEntity wesen)
        {
            Form form = anbieter.getMorph().getForm();

            // null tells the caller to keep vanilla dimensions. A null vanilla value also falls
            // back, because its fixed flag is needed below.
            if (form == null || !form.hitbox.get() || vanilla == null)
            {
                return null;
            }

            // For example, height 1.8 with sneak multiplier 0.5 gives 0.9 while sneaking;
            // otherwise the factor is 1.
            float hoehe = form.hitboxHeight.get()
                * (wesen.isShiftKeyDown() ? form.hitboxSneakMultiplier.get() : 1F);

            // Keeps the fixed or scalable kind of the vanilla dimensions, so only the size
            // changes, not whether entity scale applies.
            return vanilla.fixed()
                ? EntityDimensions.fixed(form.hitboxWidth.get(), hoehe)
                : EntityDimensions.scalable(form.hitboxWidth.get(), hoehe);
        }

        return null;
    }
}
