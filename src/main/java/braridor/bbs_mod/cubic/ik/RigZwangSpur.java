/*
 * Turns the axes of a 16-float matrix toward a target in place, in three ways. trackTo builds a
 * whole frame with vektorZuMatrix, which takes the sign of its third axis from basisKreuz.
 * lockedTrack turns only around a locked column. dampedTrack delegates to dampedTrackTransform,
 * which RigZwangStreck also calls. Axis values above 2 select the opposite direction of the axis
 * value mod 3.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.data.types.MapType;

/**
 * Spur-Zwänge: Track To, Locked Track, Damped Track.
 */
public final class RigZwangSpur
{
    private RigZwangSpur()
    {}

    /** Vorzeichen des Kreuzprodukts zweier Basisachsen. */
    static int basisKreuz(int n, int m)
    {
        // Example: basisKreuz(2, 1) and basisKreuz(0, 2) give 1, basisKreuz(1, 2) gives -1, and
        // equal axes give 0.
        return switch (n - m)
        {
            case 1, -2 -> 1;
            case -1, 2 -> -1;
            default -> 0;
        };
    }

    /**
     * Berechnet eine Richtungsmatrix aus einem Vektor.
     */
    static float[] vektorZuMatrix(float[] vec, float[] targetUp, int axis, int upflag, boolean targetZ)
    {
        float[] n = vec.clone();

        if (RigVektor.normalisiereV(n) == 0F)
        {
            n = new float[] {0F, 0F, 1F};
        }

        // Axis values 0 to 2 flip the vector and 3 to 5 keep it. trackTo passes owner minus
        // target, so values 0 to 2 point the axis at the target.
        if (axis > 2)
        {
            axis -= 3;
        }
        else
        {
            n = RigVektor.mal(n, -1F);
        }

        // The up hint is the target's Z column or world Z, minus its component along n. If it is
        // parallel to n, Y is used instead.
        float[] u = targetZ ? targetUp.clone() : new float[] {0F, 0F, 1F};
        float[] proj = RigVektor.differenz(u, RigVektor.projiziere(u, n));

        if (RigVektor.normalisiereV(proj) == 0F)
        {
            proj = new float[] {0F, 1F, 0F};
        }

        float[] right = RigVektor.einheitsvektor(RigVektor.kreuz(proj, n));
        float[] m = RigMatrix3.einheit3();

        // When the track and up axes coincide, the identity is returned. Otherwise the third slot
        // is 3 − axis − upflag (axis 1 and up 2 give 0), with its sign from basisKreuz.
        if (axis != upflag)
        {
            int rightIndex = 3 - axis - upflag;
            float neg = basisKreuz(axis, upflag);

            m[rightIndex * 3] = neg * right[0];
            m[rightIndex * 3 + 1] = neg * right[1];
            m[rightIndex * 3 + 2] = neg * right[2];
            System.arraycopy(proj, 0, m, upflag * 3, 3);
            System.arraycopy(n, 0, m, axis * 3, 3);
        }

        return m;
    }

    /* *** Track To *** */

    public static void trackTo(float[] cob, RigZwangBasis.Ziel ziel, MapType c)
    {
        /* Skalierungsmatrix extrahieren */
        float[] size = RigMathe.groesse(cob);

        // The 3×3 part is reduced to a diagonal of the column sizes, which drops rotation but
        // keeps scale and translation for the new orientation to act on.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                cob[i * 4 + j] = i == j ? size[i] : 0F;
            }
        }

        float[] vec = RigVektor.differenz(RigMathe.ort(cob), RigMathe.ort(ziel.matrix()));
        // track is clamped to 0–5 and up to 0–2, so an unknown axis string stays within the
        // frame's slots.
        int track = Math.max(0, Math.min(5, RigZwangBasis.spurIndex(RigZwangBasis.text(c, "track_axis", "spur_achse", "TRACK_Y"))));
        int up = Math.max(0, Math.min(2, RigZwangBasis.spurIndex(RigZwangBasis.text(c, "up_axis", "hoch_achse", "UP_Z"))));

        float[] totmat = vektorZuMatrix(vec, RigMathe.spalte(ziel.matrix(), 2), track, up, RigZwangBasis.flag(c, "use_target_z", "ziel_z", false));
        System.arraycopy(RigMathe.mul3x4(totmat, cob), 0, cob, 0, 16);
    }

    /* *** Locked Track *** */

    public static void lockedTrack(float[] cob, RigZwangBasis.Ziel ziel, MapType c)
    {
        float[] vec = RigVektor.differenz(RigMathe.ort(ziel.matrix()), RigMathe.ort(cob));
        int lock = Math.max(0, Math.min(2, RigZwangBasis.spurIndex(RigZwangBasis.text(c, "lock_axis", "sperr_achse", "LOCK_Z"))));
        int track = RigZwangBasis.spurIndex(RigZwangBasis.text(c, "track_axis", "spur_achse", "TRACK_Y"));
        int trackAchse = track % 3;
        boolean negativ = track > 2;
        float[] totmat = RigMatrix3.einheit3();

        if (trackAchse != lock)
        {
            float[] lockVec = RigMathe.spalte(cob, lock);
            // t is the target direction without its component along the current lock column, so
            // the frame turns only around that column.
            float[] t = RigVektor.differenz(vec, RigVektor.projiziere(vec, lockVec));

            RigVektor.normalisiereV(t);

            if (negativ)
            {
                t = RigVektor.mal(t, -1F);
            }

            float[] l = RigVektor.einheitsvektor(lockVec);
            int dritte = 3 - lock - trackAchse;
            // Example: lock Z and track X are cyclic, so d = Z × X = Y, which keeps the frame
            // right-handed.
            boolean zyklisch = trackAchse == (lock + 1) % 3;
            float[] d = zyklisch ? RigVektor.kreuz(l, t) : RigVektor.kreuz(t, l);

            System.arraycopy(t, 0, totmat, trackAchse * 3, 3);
            System.arraycopy(l, 0, totmat, lock * 3, 3);
            System.arraycopy(d, 0, totmat, dritte * 3, 3);
        }

        float[] tmp = RigMatrix3.normalisiere3(RigMathe.drei(cob));
        float[] delta = RigMatrix3.mul3(totmat, RigMatrix3.invertiert3(tmp));

        // A target on the lock axis makes t zero and delta singular; the identity is then used,
        // which leaves the matrix unchanged.
        if (RigMatrix3.determinante(delta) == 0F)
        {
            delta = RigMatrix3.einheit3();
        }

        System.arraycopy(RigMathe.mul3x4(delta, cob), 0, cob, 0, 16);
    }

    /* *** Damped Track *** */

    /** Dreht die Spurachse auf den Zielvektor. */
    public static void dampedTrackTransform(float[] matrix, float[] tarvecIn, int trackAxis)
    {
        float[] tarvec = tarvecIn.clone();

        // A zero target vector leaves the matrix unchanged.
        if (RigVektor.normalisiereV(tarvec) == 0F)
        {
            return;
        }

        float[] obvec = RigMathe.richtung(matrix, RigZwangBasis.SPUR_VEKTOREN[trackAxis]);

        if (RigVektor.normalisiereV(obvec) == 0F)
        {
            obvec = RigZwangBasis.SPUR_VEKTOREN[trackAxis].clone();
        }

        float[] obloc = RigMathe.ort(matrix);
        float[] raxis = RigVektor.kreuz(obvec, tarvec);
        // The dot product is clamped to [-1, 1] so that rounding cannot make acos return NaN.
        float rangle = (float) Math.acos(Math.max(-1F, Math.min(1F, RigVektor.punktprodukt(obvec, tarvec))));
        float norm = RigVektor.normalisiereV(raxis);

        if (norm < 1.1920929e-7F)
        {
            // A cross product shorter than 2^-23 means the vectors are parallel. Below π − 0.01
            // they already match, and otherwise a half turn is made about the cross product with
            // the next SPUR_VEKTOREN direction.
            if (Math.abs(rangle) < 3.1315926535897933)
            {
                return;
            }

            rangle = (float) Math.PI;

            float[] tmpvec = RigMathe.richtung(matrix, RigZwangBasis.SPUR_VEKTOREN[(trackAxis + 1) % 6]);

            raxis = RigVektor.kreuz(obvec, tmpvec);

            if (RigVektor.normalisiereV(raxis) == 0F)
            {
                return;
            }
        }
        else if (norm < 0.1F)
        {
            // For small cross lengths asin is more precise than acos of the dot product, and above
            // π/2 the angle is mirrored to π − asin.
            rangle = rangle > (Math.PI / 2D) ? (float) (Math.PI - Math.asin(norm)) : (float) Math.asin(norm);
        }

        float[] rmat = RigAchse.achseWinkelZuMatrix(raxis, rangle);
        float[] tmat = RigMathe.mul3x4(rmat, matrix);

        System.arraycopy(tmat, 0, matrix, 0, 16);
        // The old location is restored after rotating the whole matrix, so the object turns in
        // place.
        RigMathe.setzeOrt(matrix, obloc);
    }

    public static void dampedTrack(float[] cob, RigZwangBasis.Ziel ziel, MapType c)
    {
        float[] tarvec = RigVektor.differenz(RigMathe.ort(ziel.matrix()), RigMathe.ort(cob));

        // The track index is passed without clamping, so it must select a SPUR_VEKTOREN entry.
        dampedTrackTransform(cob, tarvec, RigZwangBasis.spurIndex(RigZwangBasis.text(c, "track_axis", "spur_achse", "TRACK_Y")));
    }
}
