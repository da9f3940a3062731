package braridor.bbs_mod.cubic.ik.blender;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Glied des IK-Baums. Globaler Rahmen = Schwanzrahmen des Elters · T(start) · restBasis ·
 * basis; der Schwanz liegt bei {@code translation} (Laenge auf +Y) in diesem Rahmen.
 * <p>
 * Freiheitsgrade 0-2 sind Drehungen um X, Y, Z, 3-5 Verschiebungen entlang X, Y, Z. Die
 * Drehung wird als Schwung (Drehvektor in der XZ-Ebene, Komponenten 0 und 2) mal Drall um Y
 * (Komponente 1) gefuehrt: basis = R(sx, 0, sz) · Ry(ty). Gesperrte Komponenten bleiben 0,
 * Grenzen gelten je Komponente; bei Verschiebungen fuer die gesamte Verschiebung.
 */
public class IKQSegment
{
    public IKVec3 start = new IKVec3();
    public IKMat3 restBasis = IKMat3.identitaet();
    public IKMat3 origBasis = IKMat3.identitaet();
    public IKVec3 translation = new IKVec3();

    IKMat3 basis = IKMat3.identitaet();
    IKVec3 origTranslation = new IKVec3();

    final boolean[] frei = new boolean[6];
    final boolean[] begrenzt = new boolean[6];
    final double[] min = new double[6];
    final double[] max = new double[6];
    final double[] gewicht = {1, 1, 1, 1, 1, 1};

    IKQSegment elter;
    IKQSegment verbund;
    final List<IKQSegment> kinder = new ArrayList<>();

    /* Globale Lage, von IKQJacobianSolver nachgefuehrt */
    IKAffine global = new IKAffine();
    IKMat3 gelenkRahmen = IKMat3.identitaet();
    IKVec3 globalEnde = new IKVec3();

    /**
     * Segment mit den freien Drehachsen x, y, z und, falls {@code verschiebbar}, freier
     * Verschiebung entlang Y (reines Verschiebungs-Segment ohne Drehung).
     */
    IKQSegment(boolean x, boolean y, boolean z, boolean verschiebbar)
    {
        this.frei[0] = x && !verschiebbar;
        this.frei[1] = y && !verschiebbar;
        this.frei[2] = z && !verschiebbar;
        this.frei[4] = verschiebbar;
    }

    public void setzeElter(IKQSegment elter)
    {
        if (this.elter != null)
        {
            this.elter.kinder.remove(this);
        }

        this.elter = elter;

        if (elter != null)
        {
            elter.kinder.add(this);
        }
    }

    /**
     * Setzt Start (im Schwanzrahmen des Elters), Ruhebasis, Ausgangsbasis und Laenge. Gesperrte
     * Drehanteile der Ausgangsbasis fallen dabei weg.
     */
    public void setzeTransform(IKVec3 start, IKMat3 rest, IKMat3 basis, double laenge)
    {
        this.start = new IKVec3(start);
        this.restBasis = new IKMat3(rest);
        this.origBasis = new IKMat3(basis);
        this.translation = new IKVec3(0D, laenge, 0D);
        this.origTranslation = new IKVec3(this.translation);
        this.basis = this.translational() ? IKMat3.identitaet() : new IKMat3(basis);
        this.beschraenke();
    }

    /** Das angehaengte Verschiebungs-Segment eines dehnbaren Glieds, sonst null. */
    public IKQSegment composite()
    {
        return this.verbund;
    }

    public boolean translational()
    {
        return this.frei[3] || this.frei[4] || this.frei[5];
    }

    /** Drehung relativ zur Ausgangsbasis: origBasisᵀ · basis. */
    public IKMat3 basisAenderung()
    {
        return this.origBasis.transponiert().mal(this.basis);
    }

    public IKVec3 translationsAenderung()
    {
        return this.translation.minus(this.origTranslation);
    }

    int freiheitsgrade()
    {
        int n = 0;

        for (boolean f : this.frei)
        {
            n += f ? 1 : 0;
        }

        return n;
    }

    /**
     * Wendet eine kleine Aenderung an: {@code d[achse]} fuer jede freie Achse. Schwung wird im
     * Gelenkrahmen vorn, Drall um die eigene Y-Achse hinten angehaengt; danach werden Sperren
     * und Grenzen durchgesetzt.
     */
    void aendere(double[] d)
    {
        IKVec3 schwung = new IKVec3(this.frei[0] ? d[0] : 0D, 0D, this.frei[2] ? d[2] : 0D);
        IKMat3 drall = IKMat3.drehung(new IKVec3(0D, this.frei[1] ? d[1] : 0D, 0D));

        this.basis = IKMat3.drehung(schwung).mal(this.basis).mal(drall);

        for (int a = 3; a < 6; a++)
        {
            if (this.frei[a])
            {
                this.translation.set(a - 3, this.translation.get(a - 3) + d[a]);
            }
        }

        this.beschraenke();
    }

    /**
     * Fuehrt ein Schritt d auf dem Freiheitsgrad achse ueber dessen Grenze hinaus, der Schritt
     * bis genau zur Grenze; sonst NaN.
     */
    double bisGrenze(int achse, double d)
    {
        if (!this.begrenzt[achse])
        {
            return Double.NaN;
        }

        double wert = achse >= 3 ? this.translation.get(achse - 3) : zerlege(this.basis)[achse];

        if (d > 0D && wert + d > this.max[achse])
        {
            return Math.max(0D, this.max[achse] - wert);
        }

        return d < 0D && wert + d < this.min[achse] ? Math.min(0D, this.min[achse] - wert) : Double.NaN;
    }

    /** Zerlegt die Basis in Schwung und Drall, nullt gesperrte Anteile und klemmt an die Grenzen. */
    void beschraenke()
    {
        if (this.translational())
        {
            for (int a = 3; a < 6; a++)
            {
                if (this.frei[a] && this.begrenzt[a])
                {
                    this.translation.set(a - 3, klemme(this.translation.get(a - 3), this.min[a], this.max[a]));
                }
            }

            return;
        }

        double[] q = zerlege(this.basis);

        for (int a = 0; a < 3; a++)
        {
            if (!this.frei[a])
            {
                q[a] = 0D;
            }
            else if (this.begrenzt[a])
            {
                q[a] = klemme(q[a], this.min[a], this.max[a]);
            }
        }

        this.basis = IKMat3.drehung(new IKVec3(q[0], 0D, q[2])).mal(IKMat3.drehung(new IKVec3(0D, q[1], 0D)));
    }

    /** Schwung (x, z) und Drall (y) einer Drehung: m = R(x, 0, z) · Ry(y). */
    static double[] zerlege(IKMat3 m)
    {
        IKVec3 y = m.spalte(1).einheit();
        IKVec3 achse = new IKVec3(y.z, 0D, -y.x);
        double winkel = Math.acos(Math.max(-1D, Math.min(1D, y.y)));
        double l = achse.laenge();

        /* Y umgedreht: Schwung um X */
        achse = l > 1e-12 ? achse.mal(1D / l) : new IKVec3(1D, 0D, 0D);

        IKVec3 s = achse.mal(l > 1e-12 || y.y < 0D ? winkel : 0D);
        IKMat3 drall = IKMat3.drehung(s).transponiert().mal(m);

        return new double[] {s.x, Math.atan2(drall.get(0, 2), drall.get(0, 0)), s.z};
    }

    private static double klemme(double v, double min, double max)
    {
        return v < min ? min : (v > max ? max : v);
    }
}
