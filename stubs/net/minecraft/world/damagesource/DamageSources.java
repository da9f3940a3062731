// Stand-in for the game's per-level damage source factory (host; not rebuilt).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources
{
    private final DamageSource generic = new DamageSource("generic", null, null);
    private final DamageSource genericKill = new DamageSource("genericKill", null, null, true);

    public DamageSource playerAttack(Player player)
    {
        return new DamageSource("player", player, player);
    }

    public DamageSource generic()
    {
        return this.generic;
    }

    /** Damage that also hits invulnerable entities, as used by kill. */
    public DamageSource genericKill()
    {
        return this.genericKill;
    }
}
