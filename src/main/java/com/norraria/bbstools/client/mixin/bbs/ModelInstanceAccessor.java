/*
 * Exposes the model and the per-group VAO map held inside ModelInstance, so mixin-side code can
 * read fields it cannot reach directly.
 */
package com.norraria.bbstools.client.mixin.bbs;

import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.render.vao.ModelVAO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the model and VAO fields of ModelInstance.
 */
@Mixin(value = ModelInstance.class, remap = false)
public interface ModelInstanceAccessor
{
    /**
     * Mixin generates this getter; the annotation's name must match the target field, or applying
     * the mixin fails.
     */
    @Accessor("model")
    IModel bbstools$getModel();

    @Accessor("vaos")
    java.util.Map<ModelGroup, ModelVAO> bbstools$getVaos();
}
