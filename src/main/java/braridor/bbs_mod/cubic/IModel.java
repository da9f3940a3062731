package braridor.bbs_mod.cubic;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Ein Modell, dessen Knochen (BOBJ) oder Gruppen (kubisch) posiert werden.
 */
public interface IModel
{
    List<BOBJBone> getAllBOBJBones();

    List<ModelGroup> getAllGroups();

    /** Puts every bone or group back to its rest transform. */
    void resetPose();

    /** Sets the bones or groups named in the pose to the pose's transforms. */
    void applyPose(Pose pose);
}
