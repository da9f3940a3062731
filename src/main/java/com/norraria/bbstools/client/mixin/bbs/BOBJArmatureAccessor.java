package com.norraria.bbstools.client.mixin.bbs;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only accessor into {@code BOBJArmature} internals: the per-bone output
 * {@code matrices} and the {@code orderedBones} list they are indexed by.
 */
@Mixin(value = BOBJArmature.class, remap = false)
public interface BOBJArmatureAccessor {

    /**
     * Because remap is false, the string must match the field name in BOBJArmature exactly. A
     * renamed field makes mixin application fail at load.
     */
    @Accessor("matrices")
    Matrix4f[] bbstools$getMatrices();

    @Accessor("orderedBones")
    List<BOBJBone> bbstools$getOrderedBones();
}
