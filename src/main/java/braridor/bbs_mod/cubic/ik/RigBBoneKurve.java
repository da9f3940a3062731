package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;

/** Krümmung und Bogenlänge der B-Bone-Segmentgrenzen bestimmen und die Einblend-Länge. */
public final class RigBBoneKurve
{
    private RigBBoneKurve() {}

    /** Grenzebenen, Bogenlänge und Tiefenfaktoren der Segmentgrenzen vorhalten. */
    static void grenzen(RigRahmen rahmen, BOBJBone b)
    {
        BOBJBBone d = b.bbone;
        int n = d.segmente;
        float[] M = rahmen.armMat(b);

        // One entry per segment boundary, so n segments give n + 1 boundaries numbered 0 to n.
        d.grenzPunkt = new float[n + 1][];
        d.grenzNormale = new float[n + 1][];
        d.grenzVersatz = new float[n + 1];
        d.grenzTiefe = new float[n + 1];

        /* Grenzen und Normalen lokal → rig-lokal */
        for (int i = 0; i <= n; i++)
        {
            // Each boundary plane passes through the origin of its rest matrix. Column 1 of that
            // matrix is used as the plane normal.
            d.grenzPunkt[i] = RigMathe.punkt(M, RigMathe.ort(d.ruheMatrizen[i]));
            d.grenzNormale[i] = RigVektor.einheitsvektor(RigMathe.richtung(M, RigMathe.spalte(d.ruheMatrizen[i], 1)));
            // The offset turns the plane into dot(x, normal) - offset = 0, which gives gekruemmt
            // its signed distance.
            d.grenzVersatz[i] = RigVektor.punktprodukt(d.grenzPunkt[i], d.grenzNormale[i]);
        }

        /* Bogenlänge */
        float arc = 0;
        for (int i = 0; i < n; i++)
        {
            arc += RigVektor.laenge(RigVektor.differenz(d.grenzPunkt[i + 1], d.grenzPunkt[i]));
        }
        // A zero arc length gives a zero reciprocal, so scaled distances in gekruemmt become 0
        // instead of infinite.
        d.bogenLaengeKehrwert = arc == 0 ? 0 : 1 / arc;

        // This is the depth of a binary search over n + 2 positions. n = 4 gives ceil(log2 6) = 3,
        // and n = 32 gives ceil(log2 34) = 6.
        final int maxSchritte = (int) Math.ceil(Math.log(n + 2) / Math.log(2.0f));
        final float KURVEN_EINBLEND = 0.222f;
        float sehne = RigVektor.laenge(RigVektor.differenz(d.grenzPunkt[0], d.grenzPunkt[n]));

        // On a straight chain the chord equals the arc, so this is n * 0.222. For n = 8 that is
        // 1.776.
        final float grenzSkala = n * (arc == 0 ? 1.0f : sehne / arc) * KURVEN_EINBLEND;

        /* Konstantes Verhältnis zwischen aufeinanderfolgenden Tiefenfaktoren */
        float exponent = (float) Math.pow(Math.max(grenzSkala, 1.0f), 1.0 / Math.max(1, maxSchritte - 1));

        // The factors rise geometrically, so the entry at depth maxSchritte - 1 reaches n when
        // grenzSkala >= 1. Example for straight n = 8: 4.5 rising to 8.
        d.grenzTiefe[0] = n / grenzSkala;

        // The index here is search depth, not boundary index. Entries past maxSchritte stay 0,
        // which later gives d0 = 1.
        for (int i = 1; i < maxSchritte && i <= n; i++)
        {
            d.grenzTiefe[i] = d.grenzTiefe[i - 1] * exponent;
        }
    }

    /**
     * Bestimmt Segmentindex und Mischwert eines Punkts über die Grenzebenen der Segmente
     * und zieht den Wert zu den gekrümmten Grenzen hin.
     */
    static void gekruemmt(BOBJBBone d, float[] co, int[] rIndex, float[] rBlend)
    {
        int segmente = d.segmente;

        // dist is indexed by boundary number, so segmente above 33 would run past it. stapel holds
        // one entry per probe.
        float[] dist = new float[34];

        /* Besuchte Grenzindizes der Binärsuche in Reihenfolge */
        int[] stapel = new int[33];
        // minPos = -1 and maxPos = segmente + 1 are sentinels outside boundaries 0..segmente. Only
        // indices strictly between them are probed.
        int oben = -1;
        int minPos = -1;
        int maxPos = segmente + 1;
        int pRichtung = 0;

        /* Binärsuche über die Grenzebenen */
        while (maxPos - minPos > 1)
        {
            // After a downward step, pRichtung rounds the midpoint up. With segmente = 8 the first
            // probe is (-1 + 9) / 2 = 4.
            int pPos = (minPos + maxPos + pRichtung) / 2;

            /* Vorzeichenbehafteter Abstand des Punkts zur Grenzebene */
            float dd = RigVektor.punktprodukt(co, d.grenzNormale[pPos]) - d.grenzVersatz[pPos];

            oben++;
            stapel[oben] = pPos;
            dist[pPos] = dd;

            if (dd < 0)
            {
                /* Punkt liegt vor der Grenzebene, also abwärts einsortieren. */
                maxPos = pPos;
                pRichtung = 1;
            }
            else
            {
                /* Punkt liegt auf oder hinter der Grenzebene, also aufwärts einsortieren. */
                minPos = pPos;
                pRichtung = 0;
            }
        }

        /* Unter-Position abschätzen, die der Punkt haben sollte */
        float segmentGroesse = 1.0f / segmente;
        float spline;

        // The point lies before boundary 0 or beyond the last boundary, so it clamps to the
        // spline's start or end.
        if (maxPos <= 0)
        {
            spline = 0.0f;
        }
        else if (minPos >= segmente)
        {
            spline = 1.0f;
        }
        else
        {
            /* Abstände zu beiden Grenzen, linear gewichtet. */
            float Dn = Math.abs(dist[minPos]);
            float Dp = Math.abs(dist[maxPos]);
            // The zero check covers a point lying on both planes. Dn = 1, Dp = 3, minPos = 2 and
            // segmente = 8 give Wn = 0.25 and spline = 2.25 / 8 = 0.28125.
            float Wn = Dn + Dp == 0.0f ? 0.0f : Dn / (Dn + Dp);

            /* minPos liegt unter, maxPos über der Zielposition */
            spline = segmentGroesse * (((float) minPos) + Wn);
        }

        /* Besuchte Grenzen rückwärts durchgehen und den Wert zur gekrümmten Grenze ziehen */
        float bogenLaengeKehrwert = d.bogenLaengeKehrwert;

        // Visited boundaries are walked from the deepest probe back to the first. x is the search
        // depth, which is why grenzTiefe is indexed by x.
        for (int x = oben; x >= 0; x--)
        {
            int idx = stapel[x];

            /* Grenzindex → normalisierte Position */
            float bnd = idx * segmentGroesse;

            // Dividing by arc length puts the plane distance into the same 0..1 units as spline.
            float bbdist = dist[idx] * bogenLaengeKehrwert;
            float adist = Math.abs(bbdist);
            float sdist = Math.abs(spline - bnd) - adist;

            // If spline already lies within the plane distance of this boundary, there is nothing
            // to pull.
            if (sdist <= 0.0f)
            {
                continue;
            }

            /* Abstandsgewichtung nach Suchtiefe */
            float d0 = 1.0f - adist * d.grenzTiefe[x];

            // Points too far from this plane for the depth factor get no pull from it.
            if (d0 <= 0.0f)
            {
                continue;
            }

            float curveWeight = sdist * 3.0f;
            float bDist = (curveWeight / (curveWeight + adist));
            float bbWeight = d0 * d0;
            // At d0 = 1 the weight is 8 / 8 = 1. At d0 = 0.5 it is 2 / 4.5, about 0.444.
            float bWeight = (8.0f * bbWeight) / (7.0f * d0 + 1.0f);

            /* Interpolation */
            spline = (spline + ((bnd + bbdist - spline) * (bDist * bWeight)));
        }

        RigBBone.klemmeSegmentIndex(segmente, spline, rIndex, rBlend);
    }
}
