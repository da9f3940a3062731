package braridor.bbs_mod.cubic.ik;

/**
 * Vektor-Helfer fuer float[3]. Alle Funktionen ausser {@link #normalisiereV} liefern neue Arrays.
 */
public final class RigVektor
{
    private RigVektor()
    {}

    public static float[] differenz(float[] a, float[] b)
    {
        return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static float[] summe(float[] a, float[] b)
    {
        return new float[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    public static float[] mal(float[] v, float s)
    {
        return new float[] {v[0] * s, v[1] * s, v[2] * s};
    }

    public static float[] kreuz(float[] a, float[] b)
    {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static float punktprodukt(float[] a, float[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static float laenge(float[] v)
    {
        return (float) Math.sqrt(punktprodukt(v, v));
    }

    /** Neuer Einheitsvektor; ein Nullvektor ergibt einen Nullvektor. */
    public static float[] einheitsvektor(float[] v)
    {
        float[] r = v.clone();

        normalisiereV(r);

        return r;
    }

    /** Normalisiert v an Ort und Stelle und gibt die alte Laenge zurueck (0 fuer einen Nullvektor, der dann null bleibt). */
    public static float normalisiereV(float[] v)
    {
        float l = laenge(v);

        if (l > 1e-35F)
        {
            v[0] /= l;
            v[1] /= l;
            v[2] /= l;

            return l;
        }

        v[0] = v[1] = v[2] = 0F;

        return 0F;
    }

    /** a + (b - a) · t */
    public static float[] mischeV(float[] a, float[] b, float t)
    {
        return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** Projektion von v auf die Richtung n: (v·n / n·n) · n. */
    public static float[] projiziere(float[] v, float[] n)
    {
        float nn = punktprodukt(n, n);

        return nn == 0F ? new float[3] : mal(n, punktprodukt(v, n) / nn);
    }

    /**
     * Griffaenge einer kubischen Bezierkurve, die einen Kreisbogen zwischen zwei
     * Tangentenrichtungen (Einheitsvektoren) annaehert, als Anteil der Sehne. Gleiche Richtungen
     * ergeben 1/3 · 0.75, entgegengesetzte (Halbkreis) 0.5.
     */
    public static float kreisTangentenFaktor(float[] t1, float[] t2)
    {
        double d = punktprodukt(t1, t2);

        if (d > 1D - 1e-7)
        {
            return 0.25F;
        }

        if (d < -1D + 1e-7)
        {
            return 0.5F;
        }

        /* Halber Bogenwinkel: Griff = (1 - cos) / (2 sin²) der Sehne */
        double halb = Math.acos(d) / 2D;
        double sin = Math.sin(halb);

        return (float) ((1D - Math.cos(halb)) / (2D * sin * sin));
    }

    /**
     * Huellen-Gewicht eines Punkts zum Knochen kopf → schwanz: 1 innerhalb des Radius (entlang
     * des Knochens von kopfRadius nach schwanzRadius gemischt), danach ueber {@code abstand}
     * quadratisch auf 0 abfallend, dahinter 0.
     */
    public static float huellenFaktor(float[] punkt, float[] kopf, float[] schwanz, float kopfRadius, float schwanzRadius, float abstand)
    {
        float[] knochen = differenz(schwanz, kopf);
        float laenge = normalisiereV(knochen);
        float[] rel = differenz(punkt, kopf);
        float entlang = punktprodukt(knochen, rel);
        float dist2;
        float radius;

        if (entlang < 0F)
        {
            dist2 = punktprodukt(rel, rel);
            radius = kopfRadius;
        }
        else if (entlang > laenge)
        {
            float[] r = differenz(punkt, schwanz);

            dist2 = punktprodukt(r, r);
            radius = schwanzRadius;
        }
        else
        {
            dist2 = punktprodukt(rel, rel) - entlang * entlang;
            radius = laenge == 0F ? kopfRadius : kopfRadius + (schwanzRadius - kopfRadius) * (entlang / laenge);
        }

        if (dist2 < radius * radius)
        {
            return 1F;
        }

        float aussen = radius + abstand;

        if (abstand == 0F || dist2 >= aussen * aussen)
        {
            return 0F;
        }

        float d = (float) Math.sqrt(dist2) - radius;

        return 1F - d * d / (abstand * abstand);
    }
}
