// Stand-in for the game's damage source (host; not rebuilt).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource
{
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity)
    {
        this(msgId, directEntity, causingEntity, false);
    }

    DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesInvulnerability)
    {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    /** The entity responsible, e.g. the shooter of an arrow. */
    public Entity getEntity()
    {
        return this.causingEntity;
    }

    /** The entity that hit, e.g. the arrow itself. */
    public Entity getDirectEntity()
    {
        return this.directEntity;
    }

    /** True when the responsible entity hit by itself (not through a projectile). */
    public boolean isDirect()
    {
        return this.causingEntity == this.directEntity;
    }

    public boolean bypassesInvulnerability()
    {
        return this.bypassesInvulnerability;
    }

    @Override
    public String toString()
    {
        return "DamageSource (" + this.msgId + ")";
    }
}
