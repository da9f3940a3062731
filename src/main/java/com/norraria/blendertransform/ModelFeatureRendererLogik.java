package com.norraria.blendertransform;

import braridor.bbs_mod.client.renderer.MobFormPose;

/** Legt die Mob-Form-Pose ueber {@link MobFormPose} auf und setzt sie wieder zurueck. */
public final class ModelFeatureRendererLogik {
    private ModelFeatureRendererLogik() {}

    /**
     * Pair every call with zuruecksetzen once the feature has rendered.
     */
    public static void auflegen(Object zustand) {
        MobFormPose.auflegen(zustand);
    }

    public static void zuruecksetzen() {
        MobFormPose.zuruecksetzen();
    }
}
