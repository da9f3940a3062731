/*
 * Client-side action clip that, when applied for an actor at a given tick, requests a ragdoll
 * proxy from ActorRagdollProxy and records the outcome; create() yields this same subclass.
 */
package com.norraria.bbstools.client.fracture;

import com.norraria.bbstools.client.ragdoll.ActorRagdollProxy;
import com.norraria.bbstools.fracture.ModelRagdollProxyActionClip;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side companion to {@link ModelRagdollProxyActionClip}. Spawns a
 * ragdoll proxy for the actor entity and logs whether the spawn succeeded.
 */
public class ModelRagdollProxyClientClip extends ModelRagdollProxyActionClip
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/ragdoll/clip");

    @Override
    protected void applyClientAction(IEntity entity, Film film, Replay actualReplay, int ticks)
    {
        // A null entity gets a warning and an early return, so no spawn is attempted.
        if (entity == null)
        {
            LOG.warn("[ragdoll-clip] entity is null — skipping");
            return;
        }
        // spawnFor reports success as a boolean; a failure is only logged here, never retried.
        boolean ok = ActorRagdollProxy.spawnFor(entity);
        LOG.info("[ragdoll-clip] tick {} — proxy spawn for {}: {}",
            ticks, entity.getClass().getSimpleName(), ok ? "ok" : "failed");
    }

    @Override
    protected Clip create()
    {
        // Returning this subclass keeps the spawn-and-log behaviour in clips made through
        // create().
        return new ModelRagdollProxyClientClip();
    }
}
