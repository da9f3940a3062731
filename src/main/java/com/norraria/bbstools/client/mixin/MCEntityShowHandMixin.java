package com.norraria.bbstools.client.mixin;

import braridor.bbs_mod.forms.entities.MCEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds two booleans (showHand, showHud) to MCEntity via Mixin field injection.
 *
 * The fields are prefixed with bbstools$ to avoid conflicts with other mods.
 * Default: true (vanilla render).
 */
@Mixin(value = MCEntity.class, remap = false)
public abstract class MCEntityShowHandMixin
{
    /**
     * Starts true, so an MCEntity whose setter was never called keeps rendering its hand as
     * before.
     */
    @Unique
    private boolean bbstools$showHand = true;

    /**
     * Same default as showHand: true keeps the HUD visible until a caller sets it false.
     */
    @Unique
    private boolean bbstools$showHud = true;

    /**
     * Injects a getter into MCEntity, exposing the current showHand flag of this
     * form instance.
     */
    public boolean getShowHand()
    {
        return this.bbstools$showHand;
    }

    /**
     * Injects a setter into MCEntity, mutating showHand on this form instance.
     */
    public void setShowHand(boolean showHand)
    {
        // The flag is per instance, not static, so changing one form leaves every other MCEntity
        // untouched.
        this.bbstools$showHand = showHand;
    }

    /**
     * Injects a getter into MCEntity, exposing the current showHud flag of this
     * form instance.
     */
    public boolean getShowHud()
    {
        return this.bbstools$showHud;
    }

    /**
     * Injects a setter into MCEntity, mutating showHud on this form instance.
     */
    public void setShowHud(boolean showHud)
    {
        this.bbstools$showHud = showHud;
    }
}
