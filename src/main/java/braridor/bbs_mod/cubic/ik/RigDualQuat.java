package braridor.bbs_mod.cubic.ik;

/**
 * Dual-Quaternion fuer Dual-Quaternion-Skinning.
 *
 * Ein Dual-Quat speichert Rotation UND Translation in 8 Komponenten:
 *   quat  = (w, x, y, z)  Rotation
 *   trans = halbe Translation multipliziert mit dem Rotationsquaternion
 *   scale = optionale 4x4-Skalenmatrix (nur bei Skalierungen)
 *
 * Mehrere Dual-Quats werden ueber gewichtete Summen gemischt und danach normalisiert.
 */
public final class RigDualQuat
{
    /** Rotationsquaternion (w, x, y, z). */
    public final float[] quat = new float[4];

    /** Translationsanteil (w, x, y, z). */
    public final float[] trans = new float[4];

    /** Optionale Skalenmatrix 4x4 (nur wenn scaleWeight != 0). */
    public final float[] scale = new float[16];
    /**
     * Sum of the weights whose scale matrix was added. 0 means addiere, zuMatrix and punkt ignore
     * scale; after normalisiere it is 1.
     */
    public float scaleWeight;

    /** Erzeugt ein Dual-Quat aus einer Skin-Matrix und der Basismatrix. */
    public static RigDualQuat aus(float[] basemat, float[] mat)
    {
        // The result rebuilds mat in zuMatrix. In the scaled branch r·scale =
        // baseR·basemat⁻¹·basemat·s·basemat⁻¹ = baseRS·basemat⁻¹ = mat.
        RigDualQuat dq = new RigDualQuat();

        // Gesamtmatrix baseRS = mat * basemat
        float[] baseRS = RigMathe.mul(mat, basemat);
        float[] scale = RigMathe.groesse(baseRS);
        float[] dscale = new float[]{ scale[0] - 1f, scale[1] - 1f, scale[2] - 1f };

        float[] r;
        // The rigid path is taken only when mat is orthonormal, RigMathe.negativ does not flag it,
        // and each axis scale of baseRS is within about 1e-4 of 1 (squared deviation at most
        // 1e-8).
        if (RigMatrix3.orthonormal(mat) && !RigMathe.negativ(mat) && !(RigVektor.punktprodukt(dscale, dscale) > 9.999999e-09F))
        {
            // reine Rotation/Translation
            r = RigMathe.kopie(mat);
            dq.scaleWeight = 0;
        }
        else
        {
            // nicht-orthogonal: Spiegelungen und Skalierungen muessen mit bewahrt werden
            float[] tmp = RigMathe.kopie(baseRS);
            // Orthogonalising and round-tripping through a quaternion leaves a pure rotation; the
            // location of baseRS is put back afterwards.
            RigMatrix3.orthogonalisiereUmY(tmp);
            float[] baseR = RigQuaternion.quaternionZuMatrix4(RigQuaternion.quaternion(tmp));
            RigMathe.setzeOrt(baseR, RigMathe.ort(baseRS));
            float[] baseinv = RigMathe.invertiert(basemat);
            r = RigMathe.mul(baseR, baseinv);

            // restliche Skalierung
            float[] s = RigMathe.mul(RigMathe.invertiert(baseR), baseRS);
            // Conjugating by basemat expresses that remainder in mesh space, so it is applied
            // before r.
            float[] sk = RigMathe.mul(RigMathe.mul(basemat, s), baseinv);
            System.arraycopy(sk, 0, dq.scale, 0, 16);
            dq.scaleWeight = 1f;
        }

        // rotation und translation in ein dq umwandeln
        float[] q = RigQuaternion.quaternion(r);
        System.arraycopy(q, 0, dq.quat, 0, 4);

        float[] t = RigMathe.ort(r);
        // The dual part is ½·(0, t)·q with t as a pure quaternion; its scalar part is -½·(t·v).
        dq.trans[0] = -0.5f * (t[0] * q[1] + t[1] * q[2] + t[2] * q[3]);
        dq.trans[1] = 0.5f * (t[0] * q[0] + t[1] * q[3] - t[2] * q[2]);
        dq.trans[2] = 0.5f * (-t[0] * q[3] + t[1] * q[0] + t[2] * q[1]);
        dq.trans[3] = 0.5f * (t[0] * q[2] - t[1] * q[1] + t[2] * q[0]);

        return dq;
    }

    /** Multipliziert das Objekt mit weight und addiert es auf dieses. */
    public void addiere(RigDualQuat dq, float weight)
    {
        // The flip is remembered so the scale blend below uses the original, positive weight.
        boolean flipped = false;

        // wechsle Vorzeichen, damit es kurz rum geht
        if (RigQuaternion.punktprodukt4(dq.quat, this.quat) < 0)
        {
            flipped = true;
            weight = -weight;
        }

        for (int i = 0; i < 4; i++)
        {
            this.quat[i] += weight * dq.quat[i];
            this.trans[i] += weight * dq.trans[i];
        }

        if (dq.scaleWeight != 0)
        {
            // Scale matrices have no sign ambiguity, so the sign is undone here.
            if (flipped)
            {
                weight = -weight;
            }

            for (int i = 0; i < 16; i++)
            {
                this.scale[i] += dq.scale[i] * weight;
            }

            this.scaleWeight += weight;
        }
    }

    /** Wie addiere(), beruecksichtigt aber einen Skinning-Pivot. */
    public void addiereMitPivot(RigDualQuat dq, float[] pivot, float weight, boolean skalenMatrix)
    {
        // Without scale there is no pivot offset to correct.
        if (dq.scaleWeight == 0)
        {
            addiere(dq, weight);
            return;
        }

        RigDualQuat m = dq.kopie();

        // dst = S·pivot − pivot, the distance the scale matrix moves the pivot.
        float[] dst = RigVektor.differenz(RigMathe.punkt(m.scale, pivot), pivot);

        // Adds ½·q·(0, dst) to the dual part, so dst is applied before the rotation. The pivot
        // offset is then rotated and blended together with the rotation.
        m.trans[0] -= 0.5f * (m.quat[1] * dst[0] + m.quat[2] * dst[1] + m.quat[3] * dst[2]);
        m.trans[1] += 0.5f * (m.quat[0] * dst[0] + m.quat[2] * dst[2] - m.quat[3] * dst[1]);
        m.trans[2] += 0.5f * (m.quat[0] * dst[1] + m.quat[3] * dst[0] - m.quat[1] * dst[2]);
        m.trans[3] += 0.5f * (m.quat[0] * dst[2] + m.quat[1] * dst[1] - m.quat[2] * dst[0]);

        if (skalenMatrix)
        {
            // Removing dst from the translation column (column-major 12–14) makes the scale keep
            // the pivot fixed; the offset now lives only in trans.
            m.scale[12] -= dst[0];
            m.scale[13] -= dst[1];
            m.scale[14] -= dst[2];
        }
        else
        {
            // Without a scale matrix only the pivot offset is kept; the scale itself is dropped.
            m.scaleWeight = 0;
        }

        addiere(m, weight);
    }

    /** Normalisiert das Dual-Quaternion mit dem Summengewicht totweight. */
    public void normalisiere(float totweight)
    {
        // totweight must be nonzero; 0 gives infinite or NaN components.
        float scale = 1f / totweight;

        for (int i = 0; i < 4; i++)
        {
            this.quat[i] *= scale;
            this.trans[i] *= scale;
        }

        if (this.scaleWeight != 0)
        {
            float addweight = totweight - this.scaleWeight;
            if (addweight != 0)
            {
                this.scale[0] += addweight;
                this.scale[5] += addweight;
                this.scale[10] += addweight;
                this.scale[15] += addweight;
            }

            for (int i = 0; i < 16; i++)
            {
                this.scale[i] *= scale;
            }

            this.scaleWeight = 1f;
        }
    }

    /** Wandelt das Dual-Quaternion in eine 4x4-Transformationsmatrix um. */
    public float[] zuMatrix()
    {
        // normalisierte Rotationskomponente
        float[] q0 = this.quat.clone();
        // If the rotation part is zero, len stays 0 and q0 and the translation become zero.
        float len = (float) Math.sqrt(RigQuaternion.punktprodukt4(q0, q0));
        if (len != 0)
        {
            len = 1f / len;
        }
        for (int i = 0; i < 4; i++)
        {
            q0[i] *= len;
        }

        float[] r = RigQuaternion.quaternionZuMatrix4(q0);

        // Translation aus dem Translationsanteil und der konjugierten Rotation
        float[] t = this.trans;
        // Translation = 2·trans·conj(q)/|q|². q0 carries one factor of 1/|q| and the trailing len
        // supplies the other.
        r[12] = 2f * (-t[0] * q0[1] + t[1] * q0[0] - t[2] * q0[3] + t[3] * q0[2]) * len;
        r[13] = 2f * (-t[0] * q0[2] + t[1] * q0[3] + t[2] * q0[0] - t[3] * q0[1]) * len;
        r[14] = 2f * (-t[0] * q0[3] - t[1] * q0[2] + t[2] * q0[1] + t[3] * q0[0]) * len;

        // Scale is applied first, then rotation and translation.
        if (this.scaleWeight != 0)
        {
            r = RigMathe.mul(r, this.scale);
        }

        return r;
    }

    /** Transformiert einen Punkt mit dem Dual-Quaternion. */
    public float[] punkt(float[] p)
    {
        float w = this.quat[0];
        float x = this.quat[1];
        float y = this.quat[2];
        float z = this.quat[3];
        float t0 = this.trans[0];
        float t1 = this.trans[1];
        float t2 = this.trans[2];
        float t3 = this.trans[3];

        // Rotationsmatrix (column-major)
        float[] m = new float[9];
        // Built from the unnormalised quaternion, so this matrix and tr are both scaled by |q|²;
        // the final multiply by len2 = 1/|q|² undoes that.
        m[0] = w * w + x * x - y * y - z * z;
        m[3] = 2f * (x * y - w * z);
        m[6] = 2f * (x * z + w * y);
        m[1] = 2f * (x * y + w * z);
        m[4] = w * w + y * y - x * x - z * z;
        m[7] = 2f * (y * z - w * x);
        m[2] = 2f * (x * z - w * y);
        m[5] = 2f * (y * z + w * x);
        m[8] = w * w + z * z - x * x - y * y;

        // Translationskomponente: tr = 2 * (t * conj(q))
        float len2 = RigQuaternion.punktprodukt4(this.quat, this.quat);
        // With a zero quaternion len2 stays 0 and the result is the origin.
        if (len2 > 0)
        {
            len2 = 1f / len2;
        }

        float[] tr = new float[]
        {
            2f * (-t0 * x + w * t1 - t2 * z + y * t3),
            2f * (-t0 * y + t1 * z - x * t3 + w * t2),
            2f * (-t0 * z + x * t2 + w * t3 - t1 * y)
        };

        float[] r = p.clone();

        // Same order as zuMatrix: scale before rotation.
        if (this.scaleWeight != 0)
        {
            r = RigMathe.punkt(this.scale, r);
        }

        r = RigMatrix3.mul3v(m, r);

        return new float[]
        {
            (r[0] + tr[0]) * len2,
            (r[1] + tr[1]) * len2,
            (r[2] + tr[2]) * len2
        };
    }

    /** Erzeugt eine tiefe Kopie. */
    public RigDualQuat kopie()
    {
        RigDualQuat k = new RigDualQuat();
        System.arraycopy(this.quat, 0, k.quat, 0, 4);
        System.arraycopy(this.trans, 0, k.trans, 0, 4);
        System.arraycopy(this.scale, 0, k.scale, 0, 16);
        k.scaleWeight = this.scaleWeight;
        return k;
    }
}
