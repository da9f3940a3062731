/*
 * Immutable record bundling an index, a replay, its entity, renderer, model instance and model
 * form as one value.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

public record EligibleReplay(
    int i,
    Replay replay,
    IEntity entity,
    ModelFormRenderer renderer,
    ModelInstance instance,
    ModelForm form
) { }
