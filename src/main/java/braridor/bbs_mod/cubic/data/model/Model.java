package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;

/**
 * A cubic model: a tree of groups holding cubes and meshes (sizes in pixels, 16 to a block).
 */
public class Model implements IModel
{
    public final List<ModelGroup> topGroups = new ArrayList<>();

    @Override
    public List<BOBJBone> getAllBOBJBones()
    {
        return Collections.emptyList();
    }

    /** Every group, parents before their children. */
    @Override
    public List<ModelGroup> getAllGroups()
    {
        List<ModelGroup> groups = new ArrayList<>();

        for (ModelGroup group : this.topGroups)
        {
            this.sammeln(group, groups);
        }

        return groups;
    }

    private void sammeln(ModelGroup group, List<ModelGroup> groups)
    {
        groups.add(group);

        for (ModelGroup child : group.children)
        {
            this.sammeln(child, groups);
        }
    }

    @Override
    public void resetPose()
    {
        for (ModelGroup group : this.getAllGroups())
        {
            group.current.copy(group.initial);
        }
    }

    /** The pose moves, turns and scales each named group on top of its rest transform. */
    @Override
    public void applyPose(Pose pose)
    {
        for (ModelGroup group : this.getAllGroups())
        {
            PoseTransform transform = pose.transforms.get(group.id);

            if (transform != null)
            {
                group.current.translate.set(group.initial.translate).add(transform.translate);
                group.current.rotate.set(group.initial.rotate).add(transform.rotate);
                group.current.scale.set(group.initial.scale).mul(transform.scale);
            }
        }
    }
}
