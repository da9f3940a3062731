/*
 * Runs one render frame's per-replay property animation across a parallel stream and reports
 * whether that pass ran. Each entity is matched to the replay at its map key, and that replay's
 * properties are reset and applied to the entity's form at tick plus transition. Entities that
 * resolve to an actor id are gathered and then handled one at a time on the calling thread, after
 * the parallel stream has finished. A return of false means nothing was handled here: the feature
 * is off, the input is empty, the replay list failed, or the pass threw. Frame timing and counters
 * go into BBSPerfConfig.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.ActorWork;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.sonden.Meldesonde;

import io.netty.util.collection.IntObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.morphing.Morph;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BaseFilmControllerParallelLogik
{
    private BaseFilmControllerParallelLogik()
    {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/parallel-animator");

    /**
     * Starts at zero, so the first throttled message always logs. After that, at most one message
     * is written per 60 seconds across all threads.
     */
    private static volatile long lastFallbackLogMs = 0L;

    public interface CanUpdate
    {
        boolean test(int index, Replay replay, IEntity entity);
    }

    public interface GetTransition
    {
        float apply(IEntity entity, float fallback);
    }

    public interface GetTick
    {
        int get();
    }

    public interface GetActors
    {
        Map<String, Integer> get();
    }

    /**
     * The callbacks supply the per-entity update check, the per-entity transition, the film tick
     * and the replay-id-to-entity-id map. Each of them is read once per frame, before the stream
     * starts.
     */
    public static boolean parallelStartRenderFrame(
        float transition,
        Film film,
        IntObjectMap<IEntity> entities,
        CanUpdate canUpdate,
        GetTransition getTransition,
        GetTick getTick,
        GetActors getActors)
    {
        if (!BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR) return false;
        if (film == null || entities == null || entities.isEmpty()) return false;

        final List<Replay> replays;
        try
        {
            replays = film.replays.getList();
        }
        catch (Throwable t)
        {
            Meldesonde.HALTER.aktiv.verschluckt("BaseFilmControllerParallelMixin.replays.getList", t);
            return false;
        }
        if (replays == null || replays.isEmpty()) return false;

        // Entries are copied into a list so a parallel stream can split them.
        final List<java.util.Map.Entry<Integer, IEntity>> entries = new ArrayList<>(entities.entrySet());
        final int tickNow = getTick.get();
        final Map<String, Integer> actors = getActors.get();

        // Skipping applies only when every bake flag is on, the completed bake matches the current
        // rebuild generation and entity count, and the bypass drew last frame or this one. For
        // example, render frame 100 with last bypass 99 gives a difference of 1 and skips, while a
        // last bypass of 98 does not.
        final boolean skipEnabled = BBSPerfConfig.ENABLE_SKIP_BAKED_PROPERTIES
            && BBSPerfConfig.ENABLE_RENDER_LOOP_BYPASS
            && BBSPerfConfig.ENABLE_TIER2_H
            && BBSPerfConfig.ENABLE_ARMY_BAKE
            && BBSPerfConfig.crowdBakeComplete
            && BBSPerfConfig.crowdBakeCompleteGen == BBSPerfConfig.tier2hVatRebuilds
            && BBSPerfConfig.crowdBakeCompleteSize == entities.size()
            && (BBSPerfConfig.bbstoolsRenderFrameId - BBSPerfConfig.bbstoolsLastBypassDrawFrame) <= 1L;
        // The entity that equals this reference is never skipped, so it is still animated live
        // while the others rely on baked data.
        final Object selRef = BBSPerfConfig.currentEntityRef;
        final long t0 = System.nanoTime();

        // Workers add to this list at the same time, so it has to accept concurrent appends. Its
        // order does not follow the entity order.
        final List<ActorWork> actorTodo = new CopyOnWriteArrayList<>();
        final AtomicLong skippedLocal = new AtomicLong();

        try
        {
            entries.parallelStream().forEach(entry ->
            {
                int i = entry.getKey();
                IEntity entity = entry.getValue();
                if (entity == null) return;
                // A map key outside the replay list has no replay to read, so that entity is left
                // untouched.
                if (i < 0 || i >= replays.size()) return;
                Replay replay = replays.get(i);
                if (replay == null) return;

                if (skipEnabled && entity != selRef)
                {
                    skippedLocal.incrementAndGet();
                    return;
                }

                if (!canUpdate.test(i, replay, entity)) return;

                // Example: replay tick 40 and transition 0.25 give 40.25, which is used both for
                // the properties and for any actor work.
                float delta = getTransition.apply(entity, transition);
                int tick = replay.getTick(tickNow);
                float tickPlusDelta = tick + delta;

                Form form = entity.getForm();
                if (form != null)
                {
                    try
                    {
                        // The reset runs before the apply so values from the last frame do not
                        // carry over. A throw here affects only this entity.
                        replay.properties.resetProperties(form);
                        replay.properties.applyProperties(form, tickPlusDelta);
                    }
                    catch (Throwable th)
                    {
                        throttledLog("per-replay properties threw, skipping: " + th);
                        Meldesonde.HALTER.aktiv.verschluckt("BaseFilmControllerParallelMixin.applyProperties", th);
                    }
                }

                if (actors != null)
                {
                    Integer entityId = actors.get(replay.getId());
                    if (entityId != null)
                    {
                        actorTodo.add(new ActorWork(i, replay, entity, entityId, tickPlusDelta));
                    }
                }
            });

            // The total is added once after the stream ends, not from inside the workers.
            BBSPerfConfig.skippedBakedProps += skippedLocal.get();

            if (!actorTodo.isEmpty())
            {
                for (ActorWork aw : actorTodo)
                {
                    try
                    {
                        // Each actor is handled on its own, so one failure does not stop the
                        // others.
                        runActorPass(aw);
                    }
                    catch (Throwable th)
                    {
                        throttledLog("actor pass threw for replay " + aw.i() + ": " + th);
                        Meldesonde.HALTER.aktiv.verschluckt("BaseFilmControllerParallelMixin.actorPass", th);
                    }
                }
            }

            BBSPerfConfig.parallelAnimatorTicks++;
            BBSPerfConfig.bbsStartRenderFrameNsAccum += System.nanoTime() - t0;
            BBSPerfConfig.bbsStartRenderFrameFrames++;
            return true;
        }
        catch (Throwable t)
        {
            // Any throw outside the per-entity guards ends up here, and the caller is told the
            // pass did not run.
            BBSPerfConfig.parallelAnimatorFallbacks++;
            LOG.warn("[parallel-animator] fallback to sequential: {}", t.toString());
            return false;
        }
    }

    /**
     * Looks up the actor's world entity and applies the replay at the stored tick. An ActorEntity
     * receives only form properties, while a Player also receives its morph's form and its head,
     * body and pitch rotations. If there is no level or no entity, nothing happens.
     */
    private static void runActorPass(ActorWork aw)
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;

        Entity anEntity = mc.level.getEntity(aw.entityId());
        if (anEntity == null) return;

        if (anEntity instanceof ActorEntity actor)
        {
            Form form = actor.getForm();
            if (form != null)
            {
                aw.replay().properties.resetProperties(form);
                aw.replay().properties.applyProperties(form, aw.tickPlusDelta());
            }
        }
        else if (anEntity instanceof Player player)
        {
            Morph morph = Morph.getMorph(player);

            if (morph != null)
            {
                Form form = morph.getForm();
                if (form != null)
                {
                    aw.replay().properties.resetProperties(form);
                    aw.replay().properties.applyProperties(form, aw.tickPlusDelta());
                }
            }

            // Rotations are sampled from the replay keyframes at the same fractional tick as the
            // properties.
            float yawHead = aw.replay().keyframes.headYaw.interpolate(aw.tickPlusDelta()).floatValue();
            float yawBody = aw.replay().keyframes.bodyYaw.interpolate(aw.tickPlusDelta()).floatValue();
            float pitch = aw.replay().keyframes.pitch.interpolate(aw.tickPlusDelta()).floatValue();

            player.setYRot(yawHead);
            player.setYHeadRot(yawHead);
            player.setXRot(pitch);
            player.setYBodyRot(yawBody);
            // The previous-frame fields are set to the same values so that interpolation does not
            // blend from an older angle.
            player.yRotO = yawHead;
            player.yHeadRotO = yawHead;
            player.xRotO = pitch;
            player.yBodyRotO = yawBody;
        }
    }

    private static void throttledLog(String reason)
    {
        long now = System.currentTimeMillis();
        // Example: with the last message at 0 and now at 1,000,000 ms, it logs; a second call
        // 30,000 ms later is dropped.
        if (now - lastFallbackLogMs > 60_000L)
        {
            lastFallbackLogMs = now;
            LOG.info("[parallel-animator] {}", reason);
        }
    }
}
