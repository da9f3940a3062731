package com.norraria.blendertransform;

import com.norraria.bbstools.client.fracture.BonePhysicsSimulator;
import com.norraria.bbstools.client.fracture.FractureRenderContext;
import com.norraria.bbstools.client.ragdoll.ActorRagdollProxy;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Wendet die {@link BonePhysicsSimulator}-Brueche und die
 * {@link ActorRagdollProxy}-Knochenposen des Aktors aus
 * {@link FractureRenderContext#current()} auf das Armature an.
 * Ohne aktuellen Aktor passiert nichts.
 */
public final class ArmatureFractureOverrideLogik
{
    private ArmatureFractureOverrideLogik()
    {
    }

    /**
     * The actor is read once, so both overrides work on the same actor.
     */
    public static void applyFractureOverrides(BOBJArmature armature)
    {
        IEntity actor = FractureRenderContext.current();

        // Without a current actor the armature is left untouched.
        if (actor == null) return;

        /* Bruchposen zuerst, danach die Ragdoll-Posen darueber. */
        BonePhysicsSimulator.applyOverrides(actor, armature);
        // Running second, the ragdoll poses win on bones that both set.
        ActorRagdollProxy.applyOverrides(actor, armature);
    }
}
