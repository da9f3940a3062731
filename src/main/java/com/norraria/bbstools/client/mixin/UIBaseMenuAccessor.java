/*
 * Casting a UIBaseMenu to this interface lets other code read its private root element.
 */
package com.norraria.bbstools.client.mixin;

import braridor.bbs_mod.ui.framework.UIBaseMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link UIBaseMenu}'s private {@code root} field.
 */
@Mixin(UIBaseMenu.class)
public interface UIBaseMenuAccessor
{
    /**
     * Mixin generates the body, which returns the field's current value.
     */
    @Accessor("root")
    UIBaseMenu.UIRootElement bbstools$getRoot();
}
