package braridor.bbs_mod.utils.pose;

/**
 * Die Lage eines Knochens in einer Pose.
 */
public class PoseTransform extends Transform
{
    @Override
    public PoseTransform copy()
    {
        return (PoseTransform) super.copy();
    }

    @Override
    protected Transform create()
    {
        return new PoseTransform();
    }
}
