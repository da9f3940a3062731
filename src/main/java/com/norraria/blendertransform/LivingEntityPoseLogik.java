/*
 * Hands the three pose calls straight to MobFormPose and keeps no state of its own; auflegen
 * accepts any Object and passes it on unchanged.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.client.renderer.MobFormPose;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class LivingEntityPoseLogik
{
    private LivingEntityPoseLogik()
    {}

    public static void stempeln(EntityRenderState zustand)
    {
        MobFormPose.stempeln(zustand);
    }

    public static void auflegen(Object zustand)
    {
        MobFormPose.auflegen(zustand);
    }

    public static void zuruecksetzen()
    {
        MobFormPose.zuruecksetzen();
    }
}
