package braridor.bbs_mod.utils.pose;

import java.util.HashMap;
import java.util.Map;

/**
 * A pose: the transform of each bone, by bone name.
 */
public class Pose
{
    public final Map<String, PoseTransform> transforms = new HashMap<>();

    /** The bone's transform; a bone without one gets a new one. */
    public PoseTransform get(String name)
    {
        return this.transforms.computeIfAbsent(name, (key) -> new PoseTransform());
    }

    /** A pose with a copy of each bone's transform. */
    public Pose copy()
    {
        Pose pose = new Pose();

        for (Map.Entry<String, PoseTransform> entry : this.transforms.entrySet())
        {
            pose.transforms.put(entry.getKey(), entry.getValue().copy());
        }

        return pose;
    }
}
