package braridor.bbs_mod.cubic.animation;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Poses a model from its entity's state (its age and movement) before the form's own pose goes
 * on top.
 */
public interface IAnimator
{
    void applyActions(IEntity entity, ModelInstance model, float transition);
}
