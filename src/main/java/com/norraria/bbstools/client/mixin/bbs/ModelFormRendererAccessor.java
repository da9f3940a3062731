/*
 * Exposes ModelFormRenderer's private animator and bones fields, and its ensureAnimator,
 * captureMatrices, getPose and renderModel methods, through Mixin accessors and invokers used by
 * casting a renderer to this interface. Because remap is false, every name given here must match
 * the renderer's own member name exactly.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.pose.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessors and invokers for non-public state and methods of a
 * {@link ModelFormRenderer} (animator, bones, pose, model rendering).
 */
@Mixin(value = ModelFormRenderer.class, remap = false)
public interface ModelFormRendererAccessor {

    @Accessor("animator")
    IAnimator bbstools$getAnimator();

    @Accessor("bones")
    MatrixCache bbstools$getBones();

    /**
     * The call goes through the real ensureAnimator, so ModelFormRendererAnimatorCacheMixin's HEAD
     * injection still applies and may cancel it.
     */
    @Invoker("ensureAnimator")
    void bbstools$ensureAnimator(float transition);

    @Invoker("captureMatrices")
    void bbstools$captureMatrices(ModelInstance model);

    @Invoker("getPose")
    Pose bbstools$getPose();

    /**
     * The invoker is bound to the target's descriptor, so this parameter list must keep exactly
     * the same types and order as renderModel.
     */
    @Invoker("renderModel")
    void bbstools$renderModel(IEntity entity, Supplier<RenderPipeline> pipes, PoseStack stack,
                              ModelInstance model, int light, int overlay, Color colorTint, Color overlayTint,
                              boolean shadow, boolean isPicking, StencilMap stencilMap, float currentShadowSize,
                              PoseStack tempStack);
}
