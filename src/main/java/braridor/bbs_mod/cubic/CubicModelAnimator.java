package braridor.bbs_mod.cubic;

import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.forms.entities.IEntity;

import org.joml.Vector3d;

/**
 * The animator of a model form: puts each group of a cubic model at what its model data holds
 * (its rest transform; the tree has no model animations), through shared scratch vectors.
 */
public class CubicModelAnimator implements IAnimator
{
    /** Scratch position, scale and rotation of the group being animated. */
    public static final Vector3d p = new Vector3d();
    public static final Vector3d s = new Vector3d();
    public static final Vector3d r = new Vector3d();

    @Override
    public void applyActions(IEntity entity, ModelInstance model, float transition)
    {
        for (ModelGroup group : model.model.getAllGroups())
        {
            this.applyGroupAnimation(group);
            this.applyGroupAnimationPost(group);
        }
    }

    /** Reads the group's rest transform into the scratch vectors. */
    protected void applyGroupAnimation(ModelGroup group)
    {
        p.set(group.initial.translate);
        s.set(group.initial.scale);
        r.set(group.initial.rotate);
    }

    /** Puts the scratch vectors on the group's current transform. */
    protected void applyGroupAnimationPost(ModelGroup group)
    {
        group.current.translate.set((float) p.x, (float) p.y, (float) p.z);
        group.current.scale.set((float) s.x, (float) s.y, (float) s.z);
        group.current.rotate.set((float) r.x, (float) r.y, (float) r.z);
    }
}
