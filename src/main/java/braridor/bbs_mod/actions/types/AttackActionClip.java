/*
 * On its tick, strikes the living entity that the acting player looks at within reach, the way a
 * player's attack would. The player has already been moved to the replay's keyframes at that tick,
 * so the look ray starts from where the replay stands and faces where it faces.
 */
package braridor.bbs_mod.actions.types;

import java.util.Optional;

import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class AttackActionClip extends ActionClip
{
    /**
     * Amount of damage dealt to the target; with the default of 0 the hit still goes through
     * hurtServer.
     */
    public final ValueFloat damage = new ValueFloat("damage", 0F);

    public AttackActionClip()
    {
        this.add(this.damage);
    }

    /** How far a player reaches to hit an entity. */
    public static final double REACH = 3D;

    /** Deals the damage to the nearest living entity (not the replay's own actor) in reach along the look. */
    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        ServerLevel level = player.level();
        Vec3 eyes = new Vec3(player.getX(), player.getEyeY(), player.getZ());
        // Ray end point: the eyes plus the unit look vector times REACH. For example, eyes at (0,
        // 65.6, 0) looking along +X end at (3, 65.6, 0).
        Vec3 reach = eyes.add(player.getViewVector(1F).scale(REACH));
        Entity target = null;
        double nearest = Double.MAX_VALUE;

        for (Entity entity : level.getAllEntities())
        {
            // Skips anything that isn't living, dead entities and this replay's own actor, which
            // stands where the player stands and would otherwise be hit first. Actors of other
            // replays can still be struck.
            if (!(entity instanceof LivingEntity) || !entity.isAlive() || (entity instanceof ActorEntity actor && actor.replay == replay))
            {
                continue;
            }

            // Empty when the eye-to-reach segment misses the box; otherwise the point where it
            // enters the box.
            Optional<Vec3> hit = entity.getBoundingBox().clip(eyes, reach);

            // Comparing squared distances keeps the order without square roots. With a strict
            // less-than, the first entity met wins a tie.
            if (hit.isPresent() && hit.get().distanceToSqr(eyes) < nearest)
            {
                nearest = hit.get().distanceToSqr(eyes);
                target = entity;
            }
        }

        if (target != null)
        {
            // The damage source credits the clientless player as the attacker.
            target.hurtServer(level, level.damageSources().playerAttack(player), this.damage.get());
        }
    }

    @Override
    protected Clip create()
    {
        return new AttackActionClip();
    }
}
