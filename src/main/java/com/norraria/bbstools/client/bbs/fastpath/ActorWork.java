package com.norraria.bbstools.client.bbs.fastpath;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;

/** One actor's prepared work for the upcoming frame. */
public record ActorWork(int i, Replay replay, IEntity entity, int entityId, float tickPlusDelta) {}
