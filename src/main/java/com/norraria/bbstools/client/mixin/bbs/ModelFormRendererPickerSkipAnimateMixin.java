/*
 * Replaces the evaluateChannels call inside ModelFormRenderer.render3D with a guarded call. The
 * "ModelFormRendererPickerSkipAnimateLogik"/"ueberspringen" bridge call receives the renderer, the
 * model and the rendering context. The original channel evaluation runs only when that call
 * answers false. Calling the shadowed private method keeps the behaviour of the unredirected code.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets the bridge logic skip channel evaluation of a model during render3D,
 * e.g. for picker renders.
 */
@Mixin(value = ModelFormRenderer.class, remap = false)
public abstract class ModelFormRendererPickerSkipAnimateMixin
{
    /**
     * Shadow stub that Mixin binds to the target's private evaluateChannels, so this body does not
     * run once the mixin is applied.
     */
    @Shadow
    private void evaluateChannels(IEntity entity, ModelInstance model, float transition)
    {
        throw new AssertionError("mixin shadow");
    }

    /**
     * After the redirected call's own arguments, the handler also takes render3D's
     * FormRenderingContext argument. Entity and transition are used only for the fallback call.
     */
    @Redirect(
           method = "render3D",
           at = @At(value = "INVOKE", target = "Lbraridor/bbs_mod/forms/renderers/ModelFormRenderer;evaluateChannels(Lbraridor/bbs_mod/forms/entities/IEntity;Lbraridor/bbs_mod/cubic/ModelInstance;F)V"),
           remap = false
    )
    private void bbstools$skipAnimateForPicker(ModelFormRenderer self, IEntity entity, ModelInstance model, float transition, FormRenderingContext context)
    {
        // The logic decides whether channel evaluation is skipped for this render
        if (!MixinBruecke.rufeUndAbbrechen("ModelFormRendererPickerSkipAnimateLogik", "ueberspringen", self, model, context))
        {
            // Reached when the bridge answers false, so renders it does not skip keep their
            // original animation step.
            this.evaluateChannels(entity, model, transition);
        }
    }
}
