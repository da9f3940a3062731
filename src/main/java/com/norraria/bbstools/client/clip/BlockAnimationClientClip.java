/*
 * Client-side block animation clip: when its client action runs, it passes itself to
 * BlockAnimation.prepareClip, and create returns this class so new instances keep that behaviour.
 */
package com.norraria.bbstools.client.clip;

import com.norraria.bbstools.client.blockanim.BlockAnimation;
import com.norraria.bbstools.clip.BlockAnimationActionClip;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockAnimationClientClip extends BlockAnimationActionClip
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/clip/blockanim");


    @Override
    protected void applyClientAction(IEntity playerEntity, Film film, Replay replay, int tick)
    {
        // Only the clip itself is handed on; the entity, film, replay and tick arguments are not
        // used here.
        BlockAnimation.prepareClip(this);
    }



    @Override
    protected Clip create()
    {
        return new BlockAnimationClientClip();
    }
}
