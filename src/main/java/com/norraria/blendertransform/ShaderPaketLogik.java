/*
 * Bridges Iris shader pack loading to the BBS shader helpers: it reorders option maps, records
 * pack properties, rewrites shader source through ShaderCurves and registers uniforms with it.
 * Reset and finish are forwarded to ShaderCurves as well.
 */
package com.norraria.blendertransform;

import java.util.List;
import java.util.Map;

import braridor.bbs_mod.utils.iris.IrisUtils;
import braridor.bbs_mod.utils.iris.QueueMap;
import braridor.bbs_mod.utils.iris.ShaderCurves;

import net.irisshaders.iris.shaderpack.properties.ShaderProperties;
import net.irisshaders.iris.uniforms.custom.cached.CachedUniform;

/** Versorgt Shader-Pakete mit Options-Reihenfolge, Eigenschaften und Shader-Kurven. */
public final class ShaderPaketLogik {
    private ShaderPaketLogik() {}

    /**
     * A null map passes through as null; any other map is handed to a new QueueMap.
     */
    public static Map<String, String> optionsreihenfolge(Map<String, String> vonIris) {
        return vonIris == null ? null : new QueueMap<>(vonIris);
    }

    public static void paketZuruecksetzen() {
        ShaderCurves.reset();
    }

    public static void paketFertig() {
        ShaderCurves.finishLoading();
    }

    public static void eigenschaften(ShaderProperties eigenschaften) {
        IrisUtils.setShaderProperties(eigenschaften);
    }

    public static String quelltext(String original) {
        return ShaderCurves.processSource(original);
    }

    /**
     * Returns true unconditionally; no state is consulted.
     */
    public static boolean reglerNachziehen() {
        return true;
    }

    public static void uniformsAnmelden(List<CachedUniform> reihenfolge) {
        ShaderCurves.addUniforms(reihenfolge);
    }
}
