package com.norraria.bbstools.client.mixin.bbs;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor to extract the {@link BOBJArmature} from a
 * {@code BOBJModel}.
 */
@Mixin(value = BOBJModel.class, remap = false)
public interface BOBJModelAccessor {

    /**
     * The field name is used literally because remap is false. Renaming it in BOBJModel breaks
     * this accessor at load.
     */
    @Accessor("armature")
    BOBJArmature bbstools$getArmature();
}
