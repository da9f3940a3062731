package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.Projection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets the preview format logic substitute the width/height arguments of
 * {@code Projection.setSize} and {@code Projection.setupPerspective}.
 *
 * {@code VorschauFormatLogik#groesse} returns either a {@code float[2]} with the
 * replacement width/height, or anything else to pass the original values through 1:1.
 */
@Mixin(Projection.class)
public abstract class ProjectionPreviewAspectMixin
{
    /**
     * setupPerspective: rewrites the width argument (float ordinal 3) at HEAD.
     */
    @ModifyVariable(method = "setupPerspective", at = @At("HEAD"), ordinal = 3, argsOnly = true, require = 0)
    private float bbstools$breitePerspektive(float breite) { return bbstools$ersetze(breite, 0f, 0); }

    /**
     * setupPerspective: rewrites the height argument (float ordinal 4) at HEAD.
     */
    @ModifyVariable(method = "setupPerspective", at = @At("HEAD"), ordinal = 4, argsOnly = true, require = 0)
    private float bbstools$hoehePerspektive(float hoehe) { return bbstools$ersetze(0f, hoehe, 1); }

    /**
     * setSize: rewrites the width argument (float ordinal 0) at HEAD.
     */
    @ModifyVariable(method = "setSize", at = @At("HEAD"), ordinal = 0, argsOnly = true, require = 0)
    private float bbstools$breiteSetSize(float breite) { return bbstools$ersetze(breite, 0f, 0); }

    /**
     * setSize: rewrites the height argument (float ordinal 1) at HEAD.
     */
    @ModifyVariable(method = "setSize", at = @At("HEAD"), ordinal = 1, argsOnly = true, require = 0)
    private float bbstools$hoeheSetSize(float hoehe) { return bbstools$ersetze(0f, hoehe, 1); }

    /**
     * Each hook only sees its own argument, so the other slot is passed as 0f. index selects which
     * of the two results the caller returns.
     */
    private static float bbstools$ersetze(float breite, float hoehe, int index)
    {
        // The bridge is asked once per argument, which is twice per setSize or setupPerspective
        // call, each time with one side zeroed.
        Object ersatz = MixinBruecke.rufe("VorschauFormatLogik", "groesse", breite, hoehe);
        // Only a float[2] replaces the value. For example, {1920f, 1080f} with index 1 gives
        // 1080f. null, another type or another length returns the argument unchanged.
        return (ersatz instanceof float[] p && p.length == 2) ? p[index] : (index == 0 ? breite : hoehe);
    }
}
