/*
 * Replaces each GETSTATIC read of CubicModelAnimator's static vectors p, s and r inside
 * applyGroupAnimation and applyGroupAnimationPost with a call to bbstools$sicher, passing that
 * field's name. The helper first asks CubicModelAnimatorThreadSafeLogik through MixinBruecke for a
 * vector. If that yields none, it falls back to the matching field of the object returned by
 * AnimatorScratch.get(). Only reads are redirected, so whatever the two methods write into p, s or
 * r lands in the returned vector rather than in the static field.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.cubic.CubicModelAnimator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Redirects the reads of the shared static scratch vectors {@code p}/{@code s}/{@code r}
 * in {@code applyGroupAnimation} and {@code applyGroupAnimationPost} to per-thread
 * scratch vectors. The vector comes from the logic class; if it yields none, the
 * matching field of {@link com.norraria.bbstools.perf.AnimatorScratch#get()} is used.
 */
@Mixin(value = CubicModelAnimator.class, remap = false)
public class CubicModelAnimatorThreadSafeMixin {

    /**
     * Shared resolver behind all six redirects. The name passed in is both the routine name given
     * to the logic and the key for the fallback field.
     */
    @Unique
    private static org.joml.Vector3d bbstools$sicher(String feld) {
        Object v = MixinBruecke.rufe("CubicModelAnimatorThreadSafeLogik", feld);
        // A logic result is used only if it is a Vector3d. Null, or any other type, falls through
        // to the scratch fallback.
        if (v instanceof org.joml.Vector3d vec) return vec;
        com.norraria.bbstools.perf.AnimatorScratch s = com.norraria.bbstools.perf.AnimatorScratch.get();
        // Only "p" and "s" are matched explicitly. Any other name, including "r", gets s.r, so a
        // misspelled name silently receives the r vector.
        return switch (feld) {
            case "p" -> s.p;
            case "s" -> s.s;
            default -> s.r;
        };
    }

    // ---- applyGroupAnimation -- replace reads of static p/s/r -------------
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimation",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;p:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animP() { return bbstools$sicher("p"); }

    /**
     * Each redirect hard-codes its name, so a redirect that returned the wrong vector would make
     * two of the method's p, s and r reads share one object.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimation",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;s:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animS() { return bbstools$sicher("s"); }

    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimation",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;r:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animR() { return bbstools$sicher("r"); }

    // ---- applyGroupAnimationPost -- same drop-in -------------------------
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimationPost",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;p:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animPostP() { return bbstools$sicher("p"); }

    /**
     * Mirrors the applyGroupAnimation redirects, so both methods resolve the same names the same
     * way.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimationPost",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;s:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animPostS() { return bbstools$sicher("s"); }

    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "applyGroupAnimationPost",
            at = @At(value = "FIELD",
                    target = "Lbraridor/bbs_mod/cubic/CubicModelAnimator;r:Lorg/joml/Vector3d;",
                    opcode = org.objectweb.asm.Opcodes.GETSTATIC))
    private static org.joml.Vector3d bbstools$animPostR() { return bbstools$sicher("r"); }
}
