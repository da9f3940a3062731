package com.norraria.blendertransform;

import com.norraria.bbstools.sonden.Meldesonde;

/** Reicht jeden GL-Shader-Quelltext an die aktive Meldesonde weiter. */
public final class ShaderSourceLogik {
    private ShaderSourceLogik() {}

    public static void shaderSource(int shader, String source) {
        // Every shader source goes to whichever probe HALTER.aktiv currently holds.
        Meldesonde.HALTER.aktiv.schattierung(shader, source);
    }
}
