package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.fracture.PhysicsBlockDestructionActionClip;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side block-shatter trigger clip.
 *
 * Takes the clip's Min/Max corners as a global block-coord AABB and fires a
 * propagator pass that shatters the Minecraft blocks inside it, starting from
 * the resolved impact point.
 *
 * The clip extends {@link PhysicsBlockDestructionActionClip}, which holds all
 * fields; only the {@link #applyClientAction} hook is implemented here.
 */
public class PhysicsBlockDestructionClientClip extends PhysicsBlockDestructionActionClip
{
    /**
     * Dedicated debug logger with a stable name so this clip's firing can be
     * found in the log easily.
     */
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/block-destruction");

    /**
     * Last-fire wallclock millis and last tick — used to drop duplicate
     * dispatches. A re-fire requires either a different tick OR a wall-clock
     * gap of at least 500 ms.
     */
    private long lastFireWallclockMs = 0L;
    /**
     * MIN_VALUE keeps the very first call from matching the duplicate check, whatever tick it
     * arrives on.
     */
    private int lastFireTick = Integer.MIN_VALUE;

    @Override
    protected void applyClientAction(IEntity entity, Film film, Replay actualReplay, int ticks)
    {
        if (!FracturePhysicsBridge.isAvailable())
        {
            LOG.warn("[block-destruction] PhysicsMod bridge unavailable — clip is a no-op");
            return;
        }

        long now = System.currentTimeMillis();
        // A call is dropped only when both hold: same tick as the last fire and under 500 ms since
        // it. The same tick after 500 ms, or any other tick, fires again.
        if (ticks == lastFireTick && (now - lastFireWallclockMs) < 500)
        {
            // Same tick + recent fire = duplicate dispatch; suppress.
            return;
        }
        lastFireTick = ticks;
        lastFireWallclockMs = now;

        String dump = String.format(
            "tick=%d  blockMode=%s  destructionMode=%s  destroyBlocks=%s  "
                + "chunksPerBlock=%d  scatterForce=%.2f  upwardForce=%.2f  "
                + "directionForce=%.2f  dir=(%.2f,%.2f,%.2f)  scatterJitter=%.2f  gravityBias=%.2f  "
                + "propagationSpeed=%d  tickInterval=%d  maxRadius=%d  "
                + "physicsScale=%.2f  debrisLifetime=%d  noInterCollision=%s  "
                + "region=(%d,%d,%d)→(%d,%d,%d)  impact=(%d,%d,%d)  impactReplay='%s'",
            ticks, blockMode.get(), destructionMode.get(), destroyBlocks.get(),
            chunksPerBlock.get(), scatterForce.get(), upwardForce.get(),
            directionForce.get(), directionX.get(), directionY.get(), directionZ.get(),
            scatterJitter.get(), gravityBias.get(),
            propagationSpeed.get(), tickInterval.get(), maxRadius.get(),
            physicsScale.get(), debrisLifetime.get(), noInterCollision.get(),
            Math.min(minX.get(), maxX.get()),
            Math.min(minY.get(), maxY.get()),
            Math.min(minZ.get(), maxZ.get()),
            Math.max(minX.get(), maxX.get()),
            Math.max(minY.get(), maxY.get()),
            Math.max(minZ.get(), maxZ.get()),
            impactX.get(), impactY.get(), impactZ.get(),
            impactReplayName.get());
        LOG.info("[block-destruction] FIRE: {}", dump);

        // Optional chat echo of the key parameters via VERBOSE_DESTRUCTION_CHAT flag.
        if (BBSPerfConfig.VERBOSE_DESTRUCTION_CHAT)
        {
            Minecraft mcDbg = Minecraft.getInstance();
            if (mcDbg != null && mcDbg.player != null)
            {
                mcDbg.player.sendSystemMessage(Component.literal(
                    "§6[BBSTools-debug] §fblockMode=§e" + blockMode.get()
                        + " §fchunks/blk=§e" + chunksPerBlock.get()
                        + " §fmode=§e" + destructionMode.get()
                        + " §fforce=§e" + String.format("%.1f", (float)scatterForce.get())
                        + " §fdirF=§e" + String.format("%.1f", (float)directionForce.get())
                        + " §fdestroy=§e" + destroyBlocks.get()));
            }
        }

        // Snapshot live body count before firing.
        int bodiesBefore;
        try
        {
            Level w = Minecraft.getInstance().level;
            // Returns -1 when no client level is loaded, so the later report has no real baseline.
            bodiesBefore = (w != null) ? FracturePhysicsBridge.snapshotBodyCount(w) : -1;
        }
        catch (Throwable t)
        {
            // Any failure while counting bodies falls back to the -1 baseline.
            LOG.debug("[block-destruction] body count snapshot failed: {}", t.toString());
            bodiesBefore = -1;
        }

        // Schedule a body-count report relative to the pre-fire count.
        BlockShatterPropagator.scheduleBodyCountReport(bodiesBefore, 40);

        // ===== Region from Min/Max corners =====
        int x0 = Math.min(minX.get(), maxX.get());
        int y0 = Math.min(minY.get(), maxY.get());
        int z0 = Math.min(minZ.get(), maxZ.get());
        int x1 = Math.max(minX.get(), maxX.get());
        int y1 = Math.max(minY.get(), maxY.get());
        int z1 = Math.max(minZ.get(), maxZ.get());

        BlockPos rmin = new BlockPos(x0, y0, z0);
        BlockPos rmax = new BlockPos(x1, y1, z1);

        // Restore previously shattered blocks and drop pending propagation before firing again.
        BlockSnapshotRegistry.restoreAll();
        BlockShatterPropagator.clearAll();

        // ===== Impact point =====
        BlockPos impact = resolveImpactPoint(film, actualReplay, ticks);
        LOG.info("[block-destruction] resolved impact point: {} (replay-driven: {})",
            impact, !impactReplayName.get().isEmpty());

        // A one-block region is treated as unset corners. Nothing is triggered, but the restore
        // above has already run.
        if (x0 == x1 && y0 == y1 && z0 == z1)
        {
            long nowWarn = System.currentTimeMillis();
            // The timestamp is static, so the 5 s throttle is shared by every instance of this
            // clip.
            if (nowWarn - lastEmptyRegionWarnMs > 5000)
            {
                lastEmptyRegionWarnMs = nowWarn;
                LOG.warn("[block-destruction] region is a single block at ({},{},{}) — "
                    + "did you forget to set Min/Max corners? Use the 'Set from looked-at' "
                    + "buttons in the clip editor.", x0, y0, z0);
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.player != null)
                {
                    mc.player.sendSystemMessage(Component.literal(
                        "§e[BBSTools] §cBlock-destruction clip fired but region is empty — "
                            + "use 'Set Min/Max from looked-at' in the clip editor to "
                            + "mark a region. §7(throttled: once per 5s)"));
                }
            }
            return;
        }

        // Unit vector from the region centre toward the impact. With region (0,0,0)-(4,2,4) and
        // impact (10,1,2), the centre is (2,1,2), so (8,0,0) becomes (1,0,0).
        Vector3f impactDir = new Vector3f(
            (impact.getX() - (x0 + x1) * 0.5f),
            (impact.getY() - (y0 + y1) * 0.5f),
            (impact.getZ() - (z0 + z1) * 0.5f));
        float len = impactDir.length();
        // An impact exactly at the centre leaves a zero vector instead of dividing by zero.
        if (len > 0.0001f) impactDir.div(len);

        // Resolve directional bias into a pre-scaled force vector (dir × mag).
        float dx = directionX.get(), dy = directionY.get(), dz = directionZ.get();
        float dlen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float mag = directionForce.get();
        float fxN = 0f, fyN = 0f, fzN = 0f;
        // Unit direction times magnitude: dir (3,0,4) with force 2 gives (1.2,0,1.6). A zero
        // direction with positive force, or a negative force, leaves the vector at zero.
        if (dlen > 0.0001f && mag > 0f)
        {
            fxN = (dx / dlen) * mag;
            fyN = (dy / dlen) * mag;
            fzN = (dz / dlen) * mag;
        }
        else if (mag == 0f)
        {
            // With zero force, use the raw direction as the velocity vector.
            fxN = dx; fyN = dy; fzN = dz;
        }

        BlockShatterPropagator.triggerInRegion(impact, impactDir,
            maxRadius.get(), propagationSpeed.get(), chunksPerBlock.get(),
            destroyBlocks.get(), rmin, rmax, scatterForce.get(), upwardForce.get(),
            fxN, fyN, fzN, scatterJitter.get(),
            gravityBias.get(), tickInterval.get(),
            destructionMode.get(), blockMode.get(),
            physicsScale.get(), debrisLifetime.get(),
            noInterCollision.get());

        LOG.info("[block-destruction] fired at tick {} — impact {} region {} → {} (force {})",
            ticks, impact, rmin, rmax, scatterForce.get());
    }

    /**
     * Resolve the variable impact point.
     *
     * Precedence:
     *   1. If {@link #impactReplayName} is non-blank AND a replay with that
     *      name (case-insensitive) exists on the film: sample XYZ at the given
     *      tick via each channel's interpolator → block coord.
     *   2. Otherwise: return the static {@link #impactX}/{@link #impactY}/
     *      {@link #impactZ} fields.
     *
     * Failure modes (no replay match, accessor throws) fall through to the
     * static fields.
     */
    private BlockPos resolveImpactPoint(Film film, Replay clipReplay, int ticks)
    {
        String name = impactReplayName.get();
        // A blank name or a missing film skips the replay lookup and uses the static XYZ.
        if (name == null || name.isEmpty() || film == null)
        {
            return new BlockPos(impactX.get(), impactY.get(), impactZ.get());
        }

        try
        {
            // The first replay whose name matches ignoring case wins.
            for (Replay r : film.replays.getList())
            {
                if (r == null) continue;
                String rn;
                try
                {
                    // A replay whose name cannot be read is skipped, not treated as a failure of
                    // the whole lookup.
                    rn = r.getName();
                }
                catch (Throwable t)
                {
                    rn = null;
                }
                if (rn == null || !rn.equalsIgnoreCase(name)) continue;

                double x = r.keyframes.x.interpolate(ticks).doubleValue();
                double y = r.keyframes.y.interpolate(ticks).doubleValue();
                double z = r.keyframes.z.interpolate(ticks).doubleValue();
                // Floor, not cast, so negative coordinates land in the right block: -0.5 maps to
                // -1, not 0.
                return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            }
            LOG.warn("[block-destruction] impact_replay_name '{}' not found among film replays — "
                + "falling back to static XYZ", name);
        }
        catch (Throwable t)
        {
            // Any other failure, such as an interpolation error, ends the lookup and falls back to
            // the static XYZ.
            LOG.debug("[block-destruction] resolveImpactPoint failed: {}", t.toString());
        }
        return new BlockPos(impactX.get(), impactY.get(), impactZ.get());
    }

    @Override
    protected Clip create()
    {
        return new PhysicsBlockDestructionClientClip();
    }

    /** Static cooldown timestamp so the empty-region warning is throttled. */
    private static volatile long lastEmptyRegionWarnMs = 0L;
}
