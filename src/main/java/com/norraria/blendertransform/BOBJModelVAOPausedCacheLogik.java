package com.norraria.blendertransform;

import com.norraria.bbstools.client.mixin.BOBJModelVAOAccessor;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.joml.Matrix4f;

/**
 * Ueberspringt das erneute Hochladen der Knochenmatrizen, solange sich die
 * Pose nicht geaendert hat. Die Pose wird ueber eine Pruefsumme aller
 * Matrixwerte verglichen; im Stencil-Durchgang und ohne Armature wird nie
 * uebersprungen. Abschaltbar ueber {@code ENABLE_PAUSED_BONE_CACHE}.
 */
public final class BOBJModelVAOPausedCacheLogik
{
    private BOBJModelVAOPausedCacheLogik()
    {}

    /** {@code true} heisst: Pose unveraendert, Upload ueberspringen. {@code zustand} haelt Pruefsumme und Gueltigkeit. */
    public static boolean skipWhenPosesUnchanged(long[] zustand,
                                                 StencilMap stencilMap, BOBJModelVAO zielVao)
    {
        // The caller keeps one zustand array of at least two entries per VAO: [0] is the digest,
        // [1] is nonzero once valid.
        if (!BBSPerfConfig.ENABLE_PAUSED_BONE_CACHE)
        {
            return false;
        }

        // The stencil pass is never skipped.
        if (stencilMap != null)
        {
            return false;
        }

        BOBJArmature armature = ((BOBJModelVAOAccessor) (Object) zielVao).bbstools$getArmature();
        if (armature == null)
        {
            return false;
        }

        Matrix4f[] matrices = armature.matrices;

        if (matrices == null || matrices.length == 0)
        {
            return false;
        }

        long digest = digest(matrices);
        // Validity is kept apart from the digest, so a digest of 0 can still produce a hit.
        boolean lastValid = zustand[1] != 0L;
        if (lastValid && zustand[0] == digest)
        {
            BBSPerfConfig.pausedBoneCacheHits += 1L;

            return true;
        }

        BBSPerfConfig.pausedBoneCacheMisses += 1L;
        // Storing the digest on a miss lets the next call with the same pose hit.
        zustand[0] = digest;
        zustand[1] = 1L;

        return false;
    }

    /**
     * FNV-artige Pruefsumme ueber alle Werte aller Matrizen.
     */
    private static long digest(Matrix4f[] matrices)
    {
        // These are the 64-bit FNV offset basis and, in mix, the FNV prime; XOR before multiply is
        // the FNV-1a order.
        long h = 1469598103934665603L;
        // Mixing in the length makes armatures with different bone counts differ.
        h = mix(h, matrices.length);
        // Raw bits compare exactly, so 0.0 and -0.0 give different digests.
        float[] werte = new float[16];
        for (Matrix4f m : matrices)
        {
            if (m != null)
            {
                m.get(werte);
                for (float w : werte)
                {
                    h = mix(h, Float.floatToRawIntBits(w));
                }
            }
        }

        return h;
    }

    private static long mix(long h, long v)
    {
        h ^= v;
        h *= 0x100000001b3L;

        return h;
    }
}
