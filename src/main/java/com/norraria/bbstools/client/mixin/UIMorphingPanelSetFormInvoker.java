/*
 * Casting a UIMorphingPanel to this interface lets other code call its setForm method.
 */
package com.norraria.bbstools.client.mixin;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.ui.morphing.UIMorphingPanel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the {@code UIMorphingPanel.setForm(Form)} method.
 */
@Mixin(value = UIMorphingPanel.class, remap = false)
public interface UIMorphingPanelSetFormInvoker
{
    /**
     * With remap = false the target name setForm is used exactly as written.
     */
    @Invoker(value = "setForm", remap = false)
    public void bbstools$invokeSetForm(Form form);
}
