package braridor.bbs_mod.cubic.ik.blender;

/**
 * Kugelgelenk: frei um alle drei Achsen, ohne Grenzen.
 */
public class IKQSphericalSegment extends IKQSegment
{
    public IKQSphericalSegment()
    {
        super(true, true, true, false);
    }
}
