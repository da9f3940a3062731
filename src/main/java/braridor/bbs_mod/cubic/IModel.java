package braridor.bbs_mod.cubic;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.data.model.ModelGroup;

/**
 * Ein Modell, dessen Knochen (BOBJ) oder Gruppen (kubisch) posiert werden.
 */
public interface IModel
{
    List<BOBJBone> getAllBOBJBones();

    List<ModelGroup> getAllGroups();
}
