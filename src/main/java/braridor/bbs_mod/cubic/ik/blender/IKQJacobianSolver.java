/*
 * Solves inverse kinematics for a tree of IKQSegment objects by repeated damped least-squares
 * steps. aufbauen must run first: it gathers the segments in depth-first order and lists every
 * free degree of freedom, which fixes the Jacobian column order shared by loesen, schritt and
 * wende. Each iteration of loesen recomputes global frames, builds three rows per task, solves
 * through IKSvd, clamps degrees of freedom that would pass their limits, caps the step and applies
 * it. An optional pole constraint turns the tree by wurzelDrehung first, and that turn is folded
 * into the root basis at the end.
 */
package braridor.bbs_mod.cubic.ik.blender;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterativer Jacobi-Loeser (gedaempfte kleinste Quadrate ueber die Singulaerwertzerlegung) fuer
 * einen Segmentbaum mit Positions- und Orientierungsaufgaben und optionalem Pol-Zwang.
 */
public final class IKQJacobianSolver
{
    /** Groesste Drehung (Radiant) je Freiheitsgrad und Schritt; Verschiebungen relativ zur Kettengroesse. */
    private static final double MAX_SCHRITT = 0.2D;
    /** Kleinste Daempfung relativ zum groessten Singulaerwert. */
    private static final double DAEMPFUNG = 0.02D;

    /**
     * Filled by sammle in depth-first order, root first; freiheiten stores indices into this list.
     */
    private final List<IKQSegment> segmente = new ArrayList<>();
    /** Freiheitsgrade als (Segment-Index, Achse) */
    private final List<int[]> freiheiten = new ArrayList<>();

    /**
     * polSpitze stays null unless setzePolZwang was called, and loesen skips all pole handling in
     * that case.
     */
    private IKQSegment polSpitze;
    private IKVec3 polZiel;
    private IKVec3 polPos;
    private double polWinkel;
    private boolean polNurAufrichten;
    /**
     * Extra rotation placed above the root by aktualisiere; richtePolAus sets it and loesen folds
     * it into the root basis before returning.
     */
    private IKMat3 wurzelDrehung = IKMat3.identitaet();

    /**
     * Pol-Zwang: vor dem Loesen wird die Wurzel so gedreht, dass die Ebene Wurzel → Ziel den Pol
     * enthaelt; die um {@code polWinkel} um Y gedrehte X-Achse der Wurzel zeigt zum Pol. Mit
     * {@code nurAufrichten} bleibt die Richtung Wurzel → Spitze, nur der Pol wird ausgerichtet.
     */
    public void setzePolZwang(IKQSegment spitze, IKVec3 ziel, IKVec3 pol, double polWinkel, boolean nurAufrichten)
    {
        this.polSpitze = spitze;
        this.polZiel = new IKVec3(ziel);
        this.polPos = new IKVec3(pol);
        this.polWinkel = polWinkel;
        this.polNurAufrichten = nurAufrichten;
    }

    /**
     * Sammelt Segmente und Freiheitsgrade unter {@code wurzel}. Falsch, wenn es keine Aufgabe oder
     * keinen Freiheitsgrad gibt oder eine Aufgabe an einem Segment ausserhalb des Baums haengt.
     */
    public boolean aufbauen(IKQSegment wurzel, List<IKQTask> aufgaben)
    {
        this.segmente.clear();
        this.freiheiten.clear();
        this.sammle(wurzel);

        for (int i = 0; i < this.segmente.size(); i++)
        {
            IKQSegment seg = this.segmente.get(i);

            // Locks and limits are enforced on the starting pose before any step is taken.
            seg.beschraenke();

            for (int a = 0; a < 6; a++)
            {
                if (seg.frei[a])
                {
                    // One Jacobian column per pair, in segment order and then axis order 0 to 5.
                    this.freiheiten.add(new int[] {i, a});
                }
            }
        }

        if (aufgaben.isEmpty() || this.freiheiten.isEmpty())
        {
            return false;
        }

        for (IKQTask t : aufgaben)
        {
            // A task on a segment outside the tree would find no ancestor among the columns, so
            // its error could never be reduced.
            if (!this.segmente.contains(t.segment))
            {
                return false;
            }
        }

        return true;
    }

    /** Loest bis zur Konvergenz oder {@code maxIterationen}; wahr, wenn konvergiert. */
    public boolean loesen(IKQSegment wurzel, List<IKQTask> aufgaben, int maxIterationen)
    {
        // Size of the chain: sum of start offsets and tail lengths, floored at 1e-6; it scales the
        // convergence test and translation steps.
        double groesse = 0D;

        for (IKQSegment seg : this.segmente)
        {
            groesse += seg.start.laenge() + seg.translation.laenge();
        }

        groesse = Math.max(groesse, 1e-6);

        this.wurzelDrehung = IKMat3.identitaet();

        if (this.polSpitze != null)
        {
            // richtePolAus reads global positions, so the frames must be current first.
            this.aktualisiere(wurzel);
            this.richtePolAus(wurzel);
        }

        // Three rows per task for its error vector, one column per free degree of freedom.
        int zeilen = aufgaben.size() * 3;
        int spalten = this.freiheiten.size();
        boolean konvergiert = false;
        double daempfung = DAEMPFUNG;
        double letzteSumme = Double.POSITIVE_INFINITY;
        IKMat3[] gespeichertBasis = new IKMat3[this.segmente.size()];
        IKVec3[] gespeichertSchub = new IKVec3[this.segmente.size()];

        for (int iteration = 0; iteration < maxIterationen && !konvergiert; iteration++)
        {
            this.aktualisiere(wurzel);

            // The first iteration always takes the accept branch because letzteSumme starts at
            // infinity, so the snapshots are filled before any restore.
            double summe = fehlerSumme(aufgaben);

            /* Ein Schritt, der den Fehler vergroessert hat, wird zurueckgenommen und mit staerkerer
             * Daempfung wiederholt; ein guter Schritt lockert die Daempfung wieder. */
            if (summe > letzteSumme)
            {
                for (int i = 0; i < this.segmente.size(); i++)
                {
                    this.segmente.get(i).basis = new IKMat3(gespeichertBasis[i]);
                    this.segmente.get(i).translation = new IKVec3(gespeichertSchub[i]);
                }

                // Rejected steps raise damping fourfold up to 1e6, e.g. 0.02, 0.08, 0.32; accepted
                // steps halve it back down to DAEMPFUNG.
                daempfung = Math.min(daempfung * 4D, 1e6);
                this.aktualisiere(wurzel);
            }
            else
            {
                for (int i = 0; i < this.segmente.size(); i++)
                {
                    gespeichertBasis[i] = new IKMat3(this.segmente.get(i).basis);
                    gespeichertSchub[i] = new IKVec3(this.segmente.get(i).translation);
                }

                daempfung = Math.max(daempfung / 2D, DAEMPFUNG);
                letzteSumme = summe;
            }

            IKMatN j = new IKMatN(zeilen, spalten);
            double[] e = new double[zeilen];
            double fehler = 0D;

            for (int t = 0; t < aufgaben.size(); t++)
            {
                IKQTask task = aufgaben.get(t);
                IKVec3 f = task.fehler();

                // fehler is the largest weighted error length over all tasks and drives the
                // convergence test below.
                fehler = Math.max(fehler, f.laenge() * Math.abs(task.gewicht));

                for (int k = 0; k < 3; k++)
                {
                    e[t * 3 + k] = f.get(k) * task.gewicht;
                }

                for (int s = 0; s < spalten; s++)
                {
                    IKQSegment seg = this.segmente.get(this.freiheiten.get(s)[0]);
                    int achse = this.freiheiten.get(s)[1];

                    // Only the task's segment and its ancestors move it, so other columns stay
                    // zero in these rows.
                    if (!unter(task.segment, seg))
                    {
                        continue;
                    }

                    // The last argument is true for the translation axes 3 to 5.
                    IKVec3 d = task.ableitung(achse(seg, achse), seg.global.translation, achse >= 3);

                    for (int k = 0; k < 3; k++)
                    {
                        // Columns carry seg.gewicht, so the solved step is in weighted units and
                        // is multiplied by the weight again below.
                        j.set(t * 3 + k, s, d.get(k) * task.gewicht * seg.gewicht[achse]);
                    }
                }
            }

            // The tolerance is relative: a chain of size 2 converges once every weighted error is
            // under 2e-6.
            if (fehler < 1e-6 * groesse)
            {
                konvergiert = true;
                break;
            }

            /* Ein Freiheitsgrad, dessen Schritt ueber seine Grenze ginge, geht nur bis zur Grenze
             * und faellt aus der Jacobi-Matrix; die uebrigen werden fuer den Restfehler neu geloest. */
            boolean[] gesperrt = new boolean[spalten];
            double[] fest = new double[spalten];
            double[] rest = e.clone();
            double[] dq;
            boolean neuGesperrt;

            do
            {
                // Each pass re-solves the remaining residual with all locked columns zeroed.
                dq = this.schritt(j, rest, gesperrt, daempfung);
                neuGesperrt = false;

                // The scan stops at the first newly locked degree of freedom so the rest are
                // judged on a fresh solve.
                for (int s = 0; s < spalten && !neuGesperrt; s++)
                {
                    int[] f = this.freiheiten.get(s);
                    IKQSegment seg = this.segmente.get(f[0]);

                    if (gesperrt[s])
                    {
                        dq[s] = fest[s];
                        continue;
                    }

                    dq[s] *= seg.gewicht[f[1]];

                    double bisGrenze = seg.bisGrenze(f[1], dq[s]);

                    if (!Double.isNaN(bisGrenze))
                    {
                        gesperrt[s] = true;
                        fest[s] = bisGrenze;
                        neuGesperrt = true;

                        for (int r = 0; r < zeilen; r++)
                        {
                            // Removes the locked degree's clamped contribution from the residual;
                            // dividing by the weight undoes the column scaling, since bisGrenze is
                            // an unweighted step.
                            rest[r] -= j.get(r, s) / seg.gewicht[f[1]] * bisGrenze;
                        }
                    }
                }
            }
            while (neuGesperrt);

            double groessterDreh = 0D;
            double groessterSchub = 0D;

            for (int s = 0; s < spalten; s++)
            {
                if (this.freiheiten.get(s)[1] >= 3)
                {
                    groessterSchub = Math.max(groessterSchub, Math.abs(dq[s]) / groesse);
                }
                else
                {
                    groessterDreh = Math.max(groessterDreh, Math.abs(dq[s]));
                }
            }

            double groesster = Math.max(groessterDreh, groessterSchub);

            // All steps shrink by one factor, which keeps the direction: a largest step of 0.5
            // gives factor 0.4.
            if (groesster > MAX_SCHRITT)
            {
                for (int s = 0; s < spalten; s++)
                {
                    dq[s] *= MAX_SCHRITT / groesster;
                }
            }

            this.wende(dq);

            // A step under 1e-7 ends the loop even when the error is still above tolerance.
            konvergiert = groesster < 1e-7;
        }

        this.aktualisiere(wurzel);

        /* Der letzte Schritt wurde nicht mehr geprueft: hat er den Fehler vergroessert, gilt der
         * zuletzt angenommene Stand. */
        double summe = fehlerSumme(aufgaben);

        if (summe > letzteSumme)
        {
            for (int i = 0; i < this.segmente.size(); i++)
            {
                this.segmente.get(i).basis = gespeichertBasis[i];
                this.segmente.get(i).translation = gespeichertSchub[i];
            }

            this.aktualisiere(wurzel);
        }

        /* Pol-Drehung in die Basis der Wurzel uebernehmen */
        if (this.polSpitze != null)
        {
            // For the root gelenkRahmen is wurzelDrehung · restBasis, so this new basis keeps the
            // global pose unchanged once wurzelDrehung is reset to identity.
            wurzel.basis = wurzel.restBasis.transponiert().mal(this.wurzelDrehung).mal(wurzel.restBasis).mal(wurzel.basis);
            this.wurzelDrehung = IKMat3.identitaet();
            this.aktualisiere(wurzel);
        }

        return konvergiert;
    }

    /** Gedaempfte kleinste Quadrate ohne die gesperrten Spalten: dq = Σ σ/(σ² + λ²) · v_i · (u_iᵀ e). */
    private double[] schritt(IKMatN j, double[] e, boolean[] gesperrt, double daempfung)
    {
        // Same size as j so column indices keep their meaning; a zeroed column lies outside the
        // row space and so receives no step.
        IKMatN frei = new IKMatN(e.length, gesperrt.length);

        for (int r = 0; r < e.length; r++)
        {
            for (int c = 0; c < gesperrt.length; c++)
            {
                frei.set(r, c, gesperrt[c] ? 0D : j.get(r, c));
            }
        }

        IKSvd svd = new IKSvd(frei);
        int zeilen = e.length;
        int spalten = svd.w.length;
        // lambda scales with svd.w[0]: for w[0] = 5 and damping 0.02 it is 0.1, so a singular
        // value of 0.01 gives factor about 0.99 instead of 100.
        double lambda = daempfung * (spalten == 0 ? 0D : svd.w[0]);
        double[] dq = new double[spalten];

        for (int i = 0; i < spalten; i++)
        {
            double s = svd.w[i];

            // Zero singular values contribute nothing; skipping them also avoids 0/0 when lambda
            // is zero.
            if (s <= 0D)
            {
                continue;
            }

            double ue = 0D;

            for (int r = 0; r < zeilen; r++)
            {
                ue += svd.u.get(r, i) * e[r];
            }

            double f = s / (s * s + lambda * lambda) * ue;

            for (int c = 0; c < spalten; c++)
            {
                dq[c] += f * svd.v.get(c, i);
            }
        }

        return dq;
    }

    private void wende(double[] dq)
    {
        for (int i = 0; i < this.segmente.size(); i++)
        {
            double[] d = new double[6];
            boolean geaendert = false;

            for (int s = 0; s < dq.length; s++)
            {
                if (this.freiheiten.get(s)[0] == i)
                {
                    d[this.freiheiten.get(s)[1]] = dq[s];
                    geaendert = true;
                }
            }

            if (geaendert)
            {
                this.segmente.get(i).aendere(d);
            }
        }
    }

    /** Dreht die Wurzel so, dass die Kettenebene den Pol enthaelt. */
    private void richtePolAus(IKQSegment wurzel)
    {
        IKVec3 wurzelOrt = wurzel.global.translation;
        // Current frame: root-to-tip direction with the root X axis turned by polWinkel toward Z
        // as up; target frame: root-to-target (or the same direction with nurAufrichten) with
        // root-to-pole as up.
        IKVec3 richtung = this.polSpitze.globalEnde.minus(wurzelOrt).einheit();
        IKMat3 basis = wurzel.global.linear;
        IKVec3 oben = basis.spalte(0).mal(Math.cos(this.polWinkel)).plus(basis.spalte(2).mal(Math.sin(this.polWinkel)));
        IKVec3 polRichtung = this.polNurAufrichten ? richtung : this.polZiel.minus(wurzelOrt).einheit();
        IKVec3 polOben = this.polPos.minus(wurzelOrt).einheit();
        IKMat3 ist = blick(richtung, oben);
        IKMat3 soll = blick(polRichtung, polOben);

        if (ist != null && soll != null)
        {
            // ist is orthonormal, so its transpose inverts it and soll · istᵀ maps the current
            // frame onto the target; it is applied on top of any earlier root turn.
            this.wurzelDrehung = soll.mal(ist.transponiert()).mal(this.wurzelDrehung);
        }
    }

    /** Rahmen mit Z = -richtung und Y = Anteil von oben senkrecht zur Richtung; null, wenn entartet. */
    private static IKMat3 blick(IKVec3 richtung, IKVec3 oben)
    {
        IKVec3 x = richtung.kreuz(oben);

        // Parallel direction and up give a zero cross product, and the turn is then skipped.
        if (x.laenge() < 1e-9 || richtung.laenge() < 1e-9)
        {
            return null;
        }

        x = x.einheit();

        // y is the part of oben perpendicular to richtung, already unit length since x and
        // richtung are unit and orthogonal.
        IKVec3 y = x.kreuz(richtung);
        IKVec3 z = richtung.mal(-1D);

        return IKMat3.von(x.x, y.x, z.x, x.y, y.y, z.y, x.z, y.z, z.z);
    }

    /** Globale Lage aller Segmente, von der Wurzel aus. */
    private void aktualisiere(IKQSegment wurzel)
    {
        // The root's parent frame has no translation and wurzelDrehung as its rotation, so the
        // pole turn pivots around the root's start.
        IKAffine rahmen = new IKAffine();

        rahmen.linear = this.wurzelDrehung;
        aktualisiere(wurzel, rahmen);
    }

    private static void aktualisiere(IKQSegment seg, IKAffine elternSchwanz)
    {
        IKAffine f = new IKAffine(elternSchwanz);

        f.verschiebeLokal(seg.start);
        seg.gelenkRahmen = f.linear.mal(seg.restBasis);
        seg.global.linear = seg.gelenkRahmen.mal(seg.basis);
        seg.global.translation = f.translation;
        seg.globalEnde = seg.global.translation.plus(seg.global.linear.mal(seg.translation));

        IKAffine schwanz = new IKAffine();

        schwanz.linear = seg.global.linear;
        schwanz.translation = seg.globalEnde;

        for (IKQSegment kind : seg.kinder)
        {
            aktualisiere(kind, schwanz);
        }
    }

    /** Achse eines Freiheitsgrads im Wurzelrahmen: Schwung im Gelenkrahmen, Drall und Schub im Segmentrahmen. */
    private static IKVec3 achse(IKQSegment seg, int achse)
    {
        // aendere multiplies swing in front of basis, so axes 0 and 2 live in the joint frame;
        // twist and translations act after basis and use the segment frame, with achse % 3 mapping
        // 3 to 5 onto X to Z.
        if (achse == 0 || achse == 2)
        {
            return seg.gelenkRahmen.spalte(achse);
        }

        return seg.global.linear.spalte(achse % 3);
    }

    private static boolean unter(IKQSegment seg, IKQSegment vorfahr)
    {
        // Includes seg itself, so a segment counts as its own ancestor.
        for (IKQSegment s = seg; s != null; s = s.elter)
        {
            if (s == vorfahr)
            {
                return true;
            }
        }

        return false;
    }

    private void sammle(IKQSegment seg)
    {
        this.segmente.add(seg);

        for (IKQSegment kind : seg.kinder)
        {
            this.sammle(kind);
        }
    }

    /** Summe der gewichteten Fehlerquadrate aller Aufgaben. */
    private static double fehlerSumme(List<IKQTask> aufgaben)
    {
        double summe = 0D;

        for (IKQTask task : aufgaben)
        {
            // Weighted like the Jacobian rows, so the sum equals the squared length of the
            // weighted error vector e.
            double f = task.fehler().laenge() * task.gewicht;

            summe += f * f;
        }

        return summe;
    }
}
