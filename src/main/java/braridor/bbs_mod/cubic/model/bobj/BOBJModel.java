/*
 * Wraps loaded BOBJ data as a model: its armature, or an empty one named "armature" if the data
 * has none, and its meshes compiled once at construction. The pose methods write straight into the
 * bones' transforms, and the model exposes no cubic groups.
 */
package braridor.bbs_mod.cubic.model.bobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;

/**
 * Ein Modell aus einer .bobj-Datei: Skelett und die Eckdaten seiner Meshes.
 */
public class BOBJModel implements IModel
{
    private final BOBJArmature armature;
    private final List<BOBJLoader.CompiledData> meshes;

    public BOBJModel(BOBJLoader.BOBJData data)
    {
        this.armature = data.armature == null ? new BOBJArmature("armature") : data.armature;
        this.meshes = new ArrayList<>(BOBJLoader.compile(data).values());
    }

    public BOBJArmature getArmature()
    {
        return this.armature;
    }

    public List<BOBJLoader.CompiledData> getMeshes()
    {
        return this.meshes;
    }

    /** Eckdaten des ersten Meshes, null ohne Mesh. */
    public BOBJLoader.CompiledData getMeshData()
    {
        return this.meshes.isEmpty() ? null : this.meshes.get(0);
    }

    @Override
    public List<BOBJBone> getAllBOBJBones()
    {
        // Callers get the armature's own bone list.
        return this.armature.orderedBones;
    }

    @Override
    public List<ModelGroup> getAllGroups()
    {
        // A BOBJ model has bones, not cubic groups.
        return Collections.emptyList();
    }

    @Override
    public void resetPose()
    {
        for (BOBJBone bone : this.armature.orderedBones)
        {
            bone.transform.identity();
        }
    }

    @Override
    public void applyPose(Pose pose)
    {
        // Only bones named in the pose change and all others keep their transform, so resetPose
        // must run first if the pose is to replace everything.
        for (BOBJBone bone : this.armature.orderedBones)
        {
            PoseTransform transform = pose.transforms.get(bone.name);

            if (transform != null)
            {
                bone.transform.copy(transform);
            }
        }
    }
}
