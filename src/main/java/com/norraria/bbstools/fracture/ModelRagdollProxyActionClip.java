package com.norraria.bbstools.fracture;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Marker clip for the Action Editor. It has no configurable properties.
 */
public class ModelRagdollProxyActionClip extends ActionClip {
    /**
     * Registers no values, so this clip carries only what the base ActionClip holds.
     */
    public ModelRagdollProxyActionClip() {
        super();
    }

    @Override
    public boolean isClient() {
        return true;
    }

    @Override
    protected Clip create() {
        return new ModelRagdollProxyActionClip();
    }
}
