/*
 * Wraps two column-major matrices g and w and converts matrices between spaces by left-multiplying
 * with g, w, g*w or their inverses. Every product except the one with w's inverse is cached at
 * construction. The …Mat methods copy a bone's matrices into fresh arrays before converting them,
 * and setzeWeltMat writes back through g.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.ListType;

/**
 * Koordinatenraum-Wrapper über zwei 4x4 Column-Major-Matrizen g und w
 * (Weltmatrix). Vorberechnet: g * w (gw), der Pose-relative Wandler gw^-1,
 * und g^-1.
 */
public final class RigRahmen
{
    /**
     * The array passed as w is stored itself; changing it later does not update gw or gwInv.
     */
    public final float[] welt;
    private final float[] gw;
    private final float[] gwInv;
    private final float[] gInv;
    private final float[] g;

    public RigRahmen(float[] g, float[] w)
    {
        this.g = g;
        this.welt = w;
        this.gw = RigMathe.mul(g, w);
        // invertiert returns identity for a near-singular g*w or g, so a degenerate frame passes
        // matrices through unchanged instead of failing.
        this.gwInv = RigMathe.invertiert(this.gw);
        this.gInv = RigMathe.invertiert(this.g);
    }

    public static RigRahmen einheit()
    {
        return new RigRahmen(RigMathe.einheit(), RigMathe.einheit());
    }

    public static RigRahmen lesen(ListType g, ListType w)
    {
        return new RigRahmen(werte(g), werte(w));
    }

    private static float[] werte(ListType l)
    {
        float[] m = RigMathe.einheit();

        // A missing list, or one without exactly 16 entries, yields the identity.
        if (l == null || l.size() != 16)
        {
            return m;
        }

        /* Die Liste ist zeilenweise gespeichert; hier in column-major umsetzen. */
        for (int r = 0; r < 4; r++)
        {
            for (int c = 0; c < 4; c++)
            {
                // List index r*4+c (row r, column c) goes to column-major index c*4+r; list entry
                // 3 (row 0, column 3) becomes m[12], the x translation.
                m[c * 4 + r] = l.getFloat(r * 4 + c);
            }
        }

        return m;
    }

    /** Pose-relativer Wandler (Kopie des inversen gw). */
    public float[] poseWandler()
    {
        // A copy is returned so callers cannot alter the cached inverse.
        return RigMathe.kopie(this.gwInv);
    }

    public float[] zuWelt(float[] bbs)
    {
        return RigMathe.mul(this.gInv, bbs);
    }

    public float[] ausWelt(float[] welt)
    {
        return RigMathe.mul(this.g, welt);
    }

    public float[] zuPose(float[] bbs)
    {
        return RigMathe.mul(this.gwInv, bbs);
    }

    public float[] ausPose(float[] pose)
    {
        return RigMathe.mul(this.gw, pose);
    }

    public float[] poseZuWelt(float[] pose)
    {
        return RigMathe.mul(this.welt, pose);
    }

    public float[] weltZuPose(float[] welt)
    {
        // The inverse of welt is recomputed on every call, unlike the cached ones.
        return RigMathe.mul(RigMathe.invertiert(this.welt), welt);
    }

    public float[] poseMat(BOBJBone b)
    {
        return this.zuPose(b.mat.get(new float[16]));
    }

    public float[] armMat(BOBJBone b)
    {
        return this.zuPose(b.boneMat.get(new float[16]));
    }

    public float[] weltMat(BOBJBone b)
    {
        return this.zuWelt(b.mat.get(new float[16]));
    }

    /** Setzt die Knochenmatrix aus einer Weltmatrix (g * welt). */
    public void setzeWeltMat(BOBJBone b, float[] welt)
    {
        // ausWelt multiplies by g, which undoes weltMat's gInv, so weltMat returns welt again
        // whenever g is invertible.
        b.mat.set(this.ausWelt(welt));
    }
}
