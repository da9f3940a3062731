package com.norraria.blendertransform;

import braridor.bbs_mod.staff.RagdollTextureRegistry;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Liegt fuer ein Lebewesen eine Ragdoll-Textur vor, wird sie statt der Vanilla-Textur genommen. */
public final class LivingEntityTextureLogik {
    private LivingEntityTextureLogik() {}

    /** Liefert die registrierte Ragdoll-Textur des Lebewesens, sonst die Vanilla-Textur. */
    public static Identifier wähleTextur(Entity entity, Identifier vanilla) {
        // Only living entities can carry a registered override; any other entity, or a null one,
        // keeps the vanilla texture.
        if (entity instanceof LivingEntity living) {
            Identifier override = RagdollTextureRegistry.get(living.getUUID());
            if (override != null) {
                return override;
            }
        }
        return vanilla;
    }
}
