package braridor.bbs_mod.cubic.ik.blender;

/**
 * Affine transform: linear part plus translation.
 */
public final class IKAffine
{
    public IKMat3 linear = IKMat3.identitaet();
    public IKVec3 translation = new IKVec3();

    public IKAffine()
    {}

    /**
     * Deep copy, so changing this object never changes quelle.
     */
    public IKAffine(IKAffine quelle)
    {
        set(quelle);
    }

    public IKAffine set(IKAffine quelle)
    {
        linear = new IKMat3(quelle.linear);
        translation = new IKVec3(quelle.translation);

        return this;
    }

    /** Verschiebe lokal um v (dx, dy, dz), wirkt vor der aktuellen Matrix. */
    public void verschiebeLokal(IKVec3 v)
    {
        // v is given in local axes and is turned by linear before it is added.
        translation = translation.plus(linear.mal(v));
    }

    /** this = this · rhs (rhs wirkt zuerst). */
    public IKAffine mal(IKAffine rhs)
    {
        // Returns a new object and leaves this and rhs unchanged. The translation is L·t_rhs + t.
        IKAffine r = new IKAffine();

        r.linear = linear.mal(rhs.linear);
        r.translation = translation.plus(linear.mal(rhs.translation));

        return r;
    }

    @Override
    public String toString()
    {
        return "IKAffine[t=" + translation + ", " + linear + "]";
    }
}
