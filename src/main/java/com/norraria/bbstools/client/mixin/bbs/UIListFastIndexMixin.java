package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.List;

import braridor.bbs_mod.ui.framework.elements.input.list.UIList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the List.indexOf lookups in UIList.setCurrent through the bridge
 * logic, falling back to a plain indexOf when it gives no result.
 */
@Mixin(value = UIList.class, remap = false)
public class UIListFastIndexMixin
{
    /**
     * This applies to both setCurrent overloads. Any result other than an Integer, including null,
     * falls back to the plain indexOf.
     */
    @Redirect(method = { "setCurrent(Ljava/lang/Object;)V", "setCurrent(Ljava/util/List;)V" }, at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"))
    private int bbstools$fastReferenceIndexOf(List<?> list, Object element)
    {
        Object ergebnis = MixinBruecke.rufe("UIListFastIndexLogik", "fastReferenceIndexOf", list, element);

        return ergebnis instanceof Integer i ? i : list.indexOf(element);
    }
}
