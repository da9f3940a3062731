package com.norraria.bbstools.client.mixin.bbs;

import braridor.bbs_mod.utils.joml.Matrices;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

/**
 * Replaces {@code rotate}, {@code rotation} and both {@code lerp} variants of
 * {@code Matrices} with implementations that use per-thread scratch objects
 * instead of shared or freshly allocated ones.
 */
@Mixin(value = Matrices.class, remap = false)
public class MatricesThreadSafeMixin {

    /**
     * Each thread gets its own scratch instances, so concurrent callers never overwrite each
     * other's intermediate values.
     */
    @Unique
    private static final ThreadLocal<Matrix3f> bbstools$rotation = ThreadLocal.withInitial(Matrix3f::new);
    @Unique
    private static final ThreadLocal<Vector3f> bbstools$forward = ThreadLocal.withInitial(Vector3f::new);
    @Unique
    private static final ThreadLocal<Matrix4f> bbstools$temp4f = ThreadLocal.withInitial(Matrix4f::new);
    @Unique
    private static final ThreadLocal<Matrix3f> bbstools$lerpA = ThreadLocal.withInitial(Matrix3f::new);
    @Unique
    private static final ThreadLocal<Matrix3f> bbstools$lerpB = ThreadLocal.withInitial(Matrix3f::new);
    @Unique
    private static final ThreadLocal<Quaternionf> bbstools$lerpQa = ThreadLocal.withInitial(Quaternionf::new);
    @Unique
    private static final ThreadLocal<Quaternionf> bbstools$lerpQb = ThreadLocal.withInitial(Quaternionf::new);
    @Unique
    private static final ThreadLocal<Vector3f> bbstools$lerpVa = ThreadLocal.withInitial(Vector3f::new);
    @Unique
    private static final ThreadLocal<Vector3f> bbstools$lerpVb = ThreadLocal.withInitial(Vector3f::new);

    /**
     * Rotates {@code vector} in place by yaw then pitch, using a per-thread
     * scratch matrix.
     */
    @Overwrite
    public static Vector3f rotate(Vector3f vector, float pitch, float yaw) {
        Matrix3f rot = bbstools$rotation.get();

        // The matrix is Ry·Rx, so pitch acts on the vector first and yaw second. Swapping the
        // calls changes the result.
        rot.identity().rotateY(yaw).rotateX(pitch);
        rot.transform(vector);

        return vector;
    }

    /** {@code rotation(p, y)} delegates to rotate(forward, p, y) on a per-thread forward vector. */
    @Overwrite
    public static Vector3f rotation(float pitch, float yaw) {
        Vector3f fwd = bbstools$forward.get();
        // The forward vector is reused per thread, so the returned vector is overwritten by the
        // next rotation call on the same thread. Callers must copy it to keep it.
        fwd.set(0F, 0F, 1F);
        return rotate(fwd, pitch, yaw);
    }

    /** 3-arg lerp delegates to the 4-arg version with a per-thread output matrix. */
    @Overwrite
    public static Matrix4f lerp(Matrix4f a, Matrix4f b, float t) {
        // The result is the thread's shared temp matrix and is overwritten by the next 3-arg lerp
        // on that thread.
        return lerp(a, b, t, bbstools$temp4f.get());
    }

    /**
     * Interpolates rotation (slerp) and translation (lerp) of {@code a} and
     * {@code b} into {@code out}, using per-thread scratch objects.
     */
    @Overwrite
    public static Matrix4f lerp(Matrix4f a, Matrix4f b, float t, Matrix4f out) {
        // setFromNormalized assumes the upper 3x3 of a and b is unscaled, so scaled inputs give a
        // wrong quaternion.
        Quaternionf qa = bbstools$lerpQa.get().setFromNormalized(bbstools$lerpA.get().set(a));
        Quaternionf qb = bbstools$lerpQb.get().setFromNormalized(bbstools$lerpB.get().set(b));

        qa.slerp(qb, t);
        // out is reset to identity first, so any scale in a or b is dropped. Only rotation and
        // translation survive.
        out.identity().rotate(qa);

        Vector3f ta = a.getTranslation(bbstools$lerpVa.get());
        Vector3f tb = b.getTranslation(bbstools$lerpVb.get());
        out.setTranslation(ta.lerp(tb, t));

        return out;
    }
}
