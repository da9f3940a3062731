package braridor.bbs_mod.bobj;

import braridor.bbs_mod.cubic.ik.RigMathe;
import braridor.bbs_mod.cubic.ik.RigMatrix3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds a bone's parent transform according to its rotation-inheritance, scale-inheritance and
 * translation-space options.
 */
public final class BOBJElternTransform
{
    /**
     * Parent transformation applied to a bone: {@link #rotskal} for the
     * rotation and scale part, {@link #ort} for the translation part and
     * {@link #nachSkala} for a scale applied afterwards.
     */
    public static final class Bpt
    {
        public float[] rotskal = RigMathe.einheit();

        public float[] ort = RigMathe.einheit();

        public float[] nachSkala = {1F, 1F, 1F};

        /**
         * Inverse of this transformation.
         */
        public Bpt invertiert()
        {
            Bpt b = new Bpt();

            b.rotskal = RigMathe.invertiert(this.rotskal);
            // The two parts are inverted separately. They are not inverted as one combined
            // transform.
            b.ort = RigMathe.invertiert(this.ort);

            for (int i = 0; i < 3; i++)
            {
                // A zero scale component stays zero instead of becoming infinite.
                b.nachSkala[i] = this.nachSkala[i] == 0F ? 0F : 1F / this.nachSkala[i];
            }

            return b;
        }

        /**
         * Applies this transformation to a matrix.
         */
        public float[] anwenden(float[] inmat)
        {
            // The translation of the product is replaced by the ort transform of the input's
            // position, and the post scale is applied last.
            float[] out = RigMathe.mul(this.rotskal, inmat);

            RigMathe.setzeOrt(out, RigMathe.punkt(this.ort, RigMathe.ort(inmat)));
            RigMathe.skaliere(out, this.nachSkala);

            return out;
        }
    }

    private BOBJElternTransform() {}

    /**
     * Computes the parent transformation of a bone.
     *
     * @param offs        relative bone matrix.
     * @param elternPose  pose matrix of the parent, or null if there is no parent.
     * @param elternArm   armature matrix of the parent, or null.
     * @param erbtDrehung whether the bone inherits the parent's rotation.
     * @param skalenErbe  scale inheritance mode: FULL | ALIGNED | AVERAGE | FIX_SHEAR | NONE
     *                    | NONE_LEGACY (null or empty = FULL).
     * @param lokaleVerschiebung whether the translation is applied in the bone's local space.
     */
    public static Bpt berechne(float[] offs, float[] elternPose, float[] elternArm,
        boolean erbtDrehung, String skalenErbe, boolean lokaleVerschiebung)
    {
        Bpt r = new Bpt();

        // A root bone takes its relative matrix as is.
        if (elternPose == null)
        {
            r.rotskal = RigMathe.kopie(offs);

            if (!lokaleVerschiebung)
            {
                /* Only the translation part of the relative matrix is used */
                r.ort = RigMathe.einheit();

                RigMathe.setzeOrt(r.ort, RigMathe.ort(offs));
            }
            else
            {
                r.ort = RigMathe.kopie(r.rotskal);
            }

            return r;
        }

        String modus = skalenErbe == null || skalenErbe.isEmpty() ? "FULL" : skalenErbe;
        // FULL without rotation inheritance does not count as full; it goes down the
        // armature-matrix path below.
        boolean voll = erbtDrehung && "FULL".equals(modus);

        if (voll)
        {
            r.rotskal = RigMathe.mul(elternPose, offs);
        }
        else
        {
            float[] t;

            if (erbtDrehung)
            {
                t = RigMathe.kopie(elternPose);

                // FULL never reaches this switch. FIX_SHEAR keeps the raw parent pose here and is
                // de-sheared after multiplying.
                switch (modus)
                {
                    case "NONE":
                    case "AVERAGE":
                    {
                        // AVERAGE shares the orthonormal basis and gets its uniform scale back
                        // further down.
                        BOBJBasisMathe.orthogonalisiereUmY(t, true);

                        break;
                    }
                    case "ALIGNED":
                    {
                        /* Orthogonalize and move the axis lengths into the post scale */
                        BOBJBasisMathe.orthogonalisiereUmY(t, false);
                        BOBJBasisMathe.normalisiereMitSkala(t, r.nachSkala);

                        break;
                    }
                    case "NONE_LEGACY":
                    {
                        /* Normalize the axes and discard the scale */
                        BOBJBasisMathe.normalisiereMitSkala(t, new float[3]);

                        break;
                    }
                    default:
                        break;
                }
            }
            else
            {
                // Without rotation inheritance the parent's armature matrix supplies the
                // orientation. The pose only contributes scale.
                t = RigMathe.kopie(elternArm);

                switch (modus)
                {
                    case "FULL":
                    {
                        RigMathe.skaliere(t, RigMathe.groesse(elternPose));

                        break;
                    }
                    case "FIX_SHEAR":
                    {
                        RigMathe.skaliere(t, RigMatrix3.groesseOhneScherung(elternPose));

                        break;
                    }
                    case "ALIGNED":
                    {
                        // The scale goes into the post scale, applied after the translation,
                        // instead of into the basis.
                        r.nachSkala = RigMatrix3.groesseOhneScherung(elternPose);

                        break;
                    }
                }

                /* "NONE": unscaled arm matrix */
            }

            // The cube root of |det| gives the scale that preserves volume: a determinant of 8, or
            // -8 when mirrored, gives 2.
            if ("AVERAGE".equals(modus))
            {
                /* Uniform scale from the cube root of the parent's volume change */
                BOBJBasisMathe.skaliereBasis(t, (float) Math.cbrt(Math.abs(BOBJBasisMathe.determinante3(elternPose))));
            }

            r.rotskal = RigMathe.mul(t, offs);

            if ("FIX_SHEAR".equals(modus))
            {
                // Removes shear from the combined result while keeping axis lengths.
                BOBJBasisMathe.orthogonalisiereUmY(r.rotskal, false);
            }
        }

        // Translation follows the parent pose only. It returns early, so rotation-inheritance and
        // scale options never affect position here.
        if (!lokaleVerschiebung)
        {
            /* Parent's basis with the relative position transformed by the parent pose */
            r.ort = RigMathe.einheit();

            for (int i = 0; i < 3; i++)
            {
                // Copies only three components per axis. The fourth components and translation
                // stay those of the identity.
                System.arraycopy(elternPose, i * 4, r.ort, i * 4, 3);
            }

            RigMathe.setzeOrt(r.ort, RigMathe.punkt(elternPose, RigMathe.ort(offs)));

            return r;
        }

        // When full, rotskal already equals elternPose·offs, so a copy avoids a second multiply.
        if (!voll)
        {
            r.ort = RigMathe.mul(elternPose, offs);
        }
        else
        {
            r.ort = RigMathe.kopie(r.rotskal);
        }

        return r;
    }

    /**
     * Computes the parent transformation from a bone and its parent.
     */
    public static Bpt berechne(BOBJBone b)
    {
        float[] offs = b.relBoneMat.get(new float[16]);

        if (b.parentBone == null)
        {
            // The bone flags are negations: keineElternDrehung disables inheritance and
            // elternraumVerschiebung disables local translation.
            return berechne(offs, null, null, !b.keineElternDrehung, b.skalenErbe, !b.elternraumVerschiebung);
        }

        // Reads the parent's mat, which rechne writes. Parents must therefore be computed before
        // their children in every pass.
        return berechne(offs, b.parentBone.mat.get(new float[16]), b.parentBone.boneMat.get(new float[16]),
            !b.keineElternDrehung, b.skalenErbe, !b.elternraumVerschiebung);
    }

    /**
     * Computes the bone's origin matrix and its animated matrix into m, and
     * stores the latter into the bone's mat.
     *
     * @return m
     */
    static Matrix4f rechne(BOBJBone b, Matrix4f m)
    {
        Bpt bpt = berechne(b);

        // The origin matrix is built without the channel rotation, so it holds the unanimated
        // placement.
        anwenden(bpt, b, null, b.originMat);
        anwenden(bpt, b, b.kanalDrehung(new Matrix4f()), m);

        b.mat.set(m);

        return m;
    }

    private static void anwenden(Bpt bpt, BOBJBone b, Matrix4f kanal, Matrix4f raus)
    {
        // Connected bones ignore their own translation and stay at the position the parent
        // transform gives.
        Vector3f loc = b.verbunden ? new Vector3f() : b.transform.translate;

        raus.set(bpt.rotskal);

        if (kanal != null)
        {
            raus.mul(kanal);
        }

        float[] o = bpt.ort;

        // Transforms loc by ort as a point, reading ort axis by axis.
        raus.setTranslation(
            o[0] * loc.x + o[4] * loc.y + o[8] * loc.z + o[12],
            o[1] * loc.x + o[5] * loc.y + o[9] * loc.z + o[13],
            o[2] * loc.x + o[6] * loc.y + o[10] * loc.z + o[14]);

        // Post scale is only multiplied in when some component differs from 1.
        if (bpt.nachSkala[0] != 1F || bpt.nachSkala[1] != 1F || bpt.nachSkala[2] != 1F)
        {
            raus.scale(bpt.nachSkala[0], bpt.nachSkala[1], bpt.nachSkala[2]);
        }
    }
}
