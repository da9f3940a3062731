/*
 * Solves an inverse-kinematics chain of BOBJ bones with a Jacobian solver and writes the resulting
 * poses back onto each bone's mat and originMat. loese does the whole job. It first hashes every
 * input into a signature and, if the cache slot for the chain's bone names holds the same
 * signature, replays the stored matrices. Otherwise it reads the start poses from the RigRahmen,
 * builds one segment per bone in baueSegmente, and turns each target into position and orientation
 * tasks in the root's frame. It then runs the solver, and schreibeZurueck composes the new bone
 * matrices root first. The static cache and the mitschrift diagnostic prefix are shared by all
 * calls.
 */
package braridor.bbs_mod.cubic.ik.blender;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ik.RigMathe;
import braridor.bbs_mod.cubic.ik.RigMatrix3;
import braridor.bbs_mod.cubic.ik.RigQuaternion;
import braridor.bbs_mod.cubic.ik.RigRahmen;
import braridor.bbs_mod.cubic.ik.RigVektor;
import braridor.bbs_mod.cubic.ik.RigZerlegung;

import org.joml.Matrix4f;

/**
 * Loest einen IK-Baum (Kette + Gelenke + Ziele) und schreibt die Bone-Transforms zurueck.
 * Ergebnisse werden pro Kette zwischengespeichert.
 */
public final class IKBOBJBruecke
{
    /**
     * Kanal-Sperren/Grenzen eines Bones (indexweise x,y,z). {@code dehnung > 0} schaltet bei
     * dehnbarem Baum zusaetzlich ein translationales Dehnungs-Segment ein: Steifigkeit
     * {@code 1 - dehnung^2}, Grenze {@code 1e-3..1e10}.
     */
    public static record Gelenk(
        boolean[] sperre, double[] steifigkeit, boolean[] grenze, double[] min, double[] max, double dehnung
    ) {}
    /**
     * Ein IK-Ziel. {@code tip} = Index des Spitzen-Bones in der Kette, {@code zielWelt} =
     * Zielmatrix in Weltkoordinaten, {@code polWelt} = Polmatrix oder {@code null}.
     */
    public static record Ziel(
        int tip, float[] zielWelt, float[] polWelt, float einfluss, boolean aus, boolean position,
        boolean rotation, float gewicht, float orientGewicht, double polWinkel
    ) {}
    /**
     * Der zu loesende Baum.
     */
    public static final class Baum
    {
        /** Bones der Kette, Wurzel zuerst */
        public final List<BOBJBone> pchan = new ArrayList<>();
        /** pro Eintrag: Index des Eltern-Eintrags in der Kette, negativ = keiner */
        public final List<Integer> parent = new ArrayList<>();
        /**
         * Targets of the tree; each tip is an index into pchan, and its segment receives the
         * tasks.
         */
        public final List<Ziel> ziele = new ArrayList<>();
        /**
         * Passed to the solver as the iteration count and also part of the signature.
         */
        public int iterations;
        /**
         * Enables stretch segments, but only for bones whose Gelenk has dehnung greater than zero.
         */
        public boolean stretch;

        /**
         * Wirkt irgendein Ziel?
         */
        public boolean wirkt()
        {
            // Returns true as soon as one target is switched on with nonzero influence; an empty
            // target list gives false.
            for (Ziel z : ziele)
            {
                if (!z.aus() && z.einfluss() != 0F)
                {
                    return true;
                }
            }

            return false;
        }
    }

    private IKBOBJBruecke()
    {}

    /**
     * Loest den Baum und schreibt das Ergebnis zurueck. Ketten-Index 0 = Wurzel.
     * Rueckgabe: ob geloest.
     */
    public static boolean loese(RigRahmen rahmen, Baum baum, Map<String, Gelenk> gelenke)
    {
        // An empty chain returns false without touching any bone or the cache.
        int n = baum.pchan.size();

        if (n == 0)
        {
            return false;
        }

        // The signature covers iterations, stretch, each bone's mat, its Gelenk and every target
        // field.
        long signatur = signatur(baum, gelenke);
        // The object's world transform and the root's parent pose outside the chain also shape
        // the result.
        signatur = signatur * 31L + Arrays.hashCode(rahmen.welt);

        // A root without a parent bone adds nothing here, because the root frame is then the
        // identity.
        if (baum.pchan.get(0).parentBone != null)
        {
            signatur = signatur * 31L + Arrays.hashCode(rahmen.poseMat(baum.pchan.get(0).parentBone));
        }

        // The cache key is only the name list, so chains with the same bone names share one slot;
        // a new signature overwrites it.
        String schluessel = schluessel(baum);
        Ergebnis zwischen = cache().get(schluessel);

        // A hit needs both the same signature and the same names in the same order; the stored
        // copies of mat and originMat are then written back and the solver is skipped.
        if (zwischen != null && zwischen.signatur == signatur && zwischen.passt(baum.pchan))
        {
            zwischen.anwenden(baum.pchan);

            return zwischen.geloest;
        }

        /* Ausgangsposen der Kette */
        float[][] pose = new float[n][];
        // Maps each chain bone by identity to its start pose, so that later parent lookups inside
        // the chain use the pose captured here instead of asking rahmen again.
        Map<BOBJBone, float[]> alt = new IdentityHashMap<>();

        for (int a = 0; a < n; a++)
        {
            pose[a] = rahmen.poseMat(baum.pchan.get(a));
            alt.put(baum.pchan.get(a), pose[a]);
        }

        /* ─── Segmente ──────────────── */
        IKQSegment[] segs = new IKQSegment[n];
        double[] laengen = new double[n];
        double[] dehnungen = new double[n];

        // An unsupported segment type aborts before any bone is changed and before anything is
        // cached.
        if (!baueSegmente(rahmen, baum, gelenke, pose, alt, segs, laengen, dehnungen))
        {
            return false;
        }

        /* Wurzelrahmen: normalisierte Elternpose der Wurzel (oder Einheit), Ort der Wurzel */
        BOBJBone wurzel = baum.pchan.get(0);
        // The copy keeps the stored parent pose intact while normalisiere strips its scale in
        // place; the translation is then replaced by the root's own position.
        float[] rootmat = RigMathe.einheit();

        if (wurzel.parentBone != null)
        {
            rootmat = RigMathe.kopie(elternPose(wurzel, alt, rahmen));
            RigMathe.normalisiere(rootmat);
        }

        RigMathe.setzeOrt(rootmat, RigMathe.ort(pose[0]));

        // Maps world coordinates into the root frame, so every target, pole and tip pose below is
        // expressed in the space the solver works in.
        float[] goalinv = RigMathe.invertiert(RigMathe.mul(rahmen.welt, rootmat));

        /* ─── Ziele in Aufgaben umsetzen ───────────────────── */
        IKQJacobianSolver solver = new IKQJacobianSolver();
        List<IKQTask> aufgaben = new ArrayList<>();
        // Set by the first target with a pole; resultinf then holds the influence of the last pole
        // target, 0 if it is switched off.
        boolean resultblend = false;
        float resultinf = 0F;

        for (Ziel z : baum.ziele)
        {
            float[] goal = RigMathe.mul(goalinv, z.zielWelt());
            float[] goalpos = RigMathe.ort(goal);
            float[] goalrot = RigMatrix3.normalisiere3(RigMathe.drei(goal));
            float[] polepos = null;

            if (z.polWelt() != null)
            {
                polepos = RigMathe.ort(RigMathe.mul(goalinv, z.polWelt()));
                resultblend = true;
                resultinf = z.aus() ? 0F : z.einfluss();
            }

            /* Ohne Pol: Ziel nach Einfluss mit der aktuellen Pose der Spitze mischen */
            if (!resultblend && (z.aus() || z.einfluss() != 1F))
            {
                float fac = z.aus() ? 0F : z.einfluss();
                float mfac = 1F - fac;
                BOBJBone spitze = baum.pchan.get(z.tip());
                // The tip's pose is moved to its tail, its head plus the y axis times restLength,
                // and then brought through welt and goalinv into the same root-local space as
                // goal.
                float[] endPose = RigMathe.kopie(pose[z.tip()]);
                RigMathe.setzeOrt(endPose, schwanz(endPose, spitze.restLength));
                float[] worldPose = RigMathe.mul(RigMathe.mul(goalinv, rahmen.welt), endPose);

                for (int i = 0; i < 3; i++)
                {
                    goalpos[i] = fac * goalpos[i] + mfac * worldPose[12 + i];
                }

                float[] q = RigQuaternion.slerp(
                    RigQuaternion.quaternion3(goalrot), RigQuaternion.quaternion(worldPose), mfac
                );
                goalrot = RigQuaternion.quaternionZuMatrix(q);
            }

            IKQSegment spitze = segs[z.tip()];

            if (spitze.composite() != null)
            {
                spitze = spitze.composite(); /* Ziel greift am Dehnungs-Segment, falls vorhanden */
            }

            // The pole constraint is attached only together with a position task, so a pole on a
            // target with position off or weight 0 has no effect.
            if (z.position() && z.gewicht() != 0F)
            {
                if (polepos != null)
                {
                    solver.setzePolZwang(spitze, vec(goalpos), vec(polepos), z.polWinkel(), false);
                }

                IKQTask.Position p = new IKQTask.Position(true, spitze, vec(goalpos));
                p.setzeGewicht(z.gewicht());
                aufgaben.add(p);
            }

            if (z.rotation() && z.orientGewicht() != 0F)
            {
                IKQTask.Orientierung o = new IKQTask.Orientierung(true, spitze, zuIK(goalrot));
                o.setzeGewicht(z.orientGewicht());
                aufgaben.add(o);
            }
        }

        // Runs before solving, so the file shows the starting geometry.
        if (mitschrift != null)
        {
            schreibeGeometrie(baum, segs, dehnungen, gelenke);
        }

        /* ─── Aufbauen + Loesen ──────────────── */
        if (!solver.aufbauen(segs[0], aufgaben))
        {
            return false; /* ungueltig → die Posen bleiben unveraendert */
        }

        // Writeback and caching happen whether or not the solver reports success; the flag is only
        // returned and stored.
        boolean geloest = solver.loesen(segs[0], aufgaben, baum.iterations);

        /* ─── Zurueckschreiben und zwischenspeichern ──────────── */
        schreibeZurueck(rahmen, baum, segs, laengen, dehnungen, pose, alt, resultblend, resultinf);
        // Ergebnis copies mat and originMat after they have been written back, so a cache hit
        // reproduces exactly this output.
        cache().put(schluessel, new Ergebnis(signatur, baum.pchan, geloest));

        return geloest;
    }

    /**
     * Baut pro Bone ein Segment mit Start, Rest- und Ausgangsbasis, Laenge sowie Grenzen und
     * Steifigkeiten. Rueckgabe {@code false}, wenn ein Segmenttyp nicht unterstuetzt wird.
     */
    private static boolean baueSegmente(
        RigRahmen rahmen, Baum baum, Map<String, Gelenk> gelenke, float[][] pose,
        Map<BOBJBone, float[]> alt, IKQSegment[] segs, double[] laengen, double[] dehnungen
    ) {
        for (int a = 0; a < baum.pchan.size(); a++)
        {
            BOBJBone b = baum.pchan.get(a);
            // With no map at all, every bone becomes a free spherical segment.
            Gelenk g = gelenke == null ? null : gelenke.get(b.name);
            boolean dehnbar = baum.stretch && g != null && g.dehnung() > 0D;
            IKQSegment seg;

            try
            {
                // Bones without a Gelenk get a free spherical segment; otherwise the three axis
                // locks and the stretch flag select the segment type.
                seg = g == null ? new IKQSphericalSegment() : IKUmrechnung.segment(g.sperre()[0], g.sperre()[1], g.sperre()[2], dehnbar);
            }
            catch (UnsupportedOperationException e)
            {
                // The error is reported with the bone's name, and the whole solve is abandoned.
                System.err.println("[Blender-IK] " + b.name + ": " + e.getMessage());
                return false;
            }

            // The parent entry must lie earlier in the chain, since segs is filled in chain order.
            IKQSegment elter = a == 0 ? null : segs[baum.parent.get(a)];

            // Children attach to the parent's stretch segment when there is one, so they follow
            // its translation.
            seg.setzeElter(elter != null && elter.composite() != null ? elter.composite() : elter);

            float[] bonemat = RigMathe.drei(pose[a]);
            float[] parmat = b.parentBone == null ? RigMatrix3.einheit3() : RigMathe.drei(elternPose(b, alt, rahmen));
            float[] start = new float[3];

            // The start offset runs from the parent's tail to this bone's head. For a parent at
            // the origin with y axis (0,1,0) and restLength 2, the tail is (0,2,0); a child head
            // at (0,2,0) gives a zero offset. The root keeps zero because the root frame already
            // sits at its position.
            if (b.parentBone != null && a > 0)
            {
                float[] pp = elternPose(b, alt, rahmen);
                start = RigVektor.differenz(RigMathe.ort(pose[a]), schwanz(pp, b.parentBone.restLength));
            }

            // Rest length scaled by the length of the pose's y column; restLength 2 with y column
            // length 1.5 gives 3.
            double laenge = b.restLength * RigVektor.laenge(RigMathe.spalte(pose[a], 1));

            /* Skalierung aus den Basen entfernen */
            bonemat = RigMatrix3.normalisiere3(bonemat);
            parmat = RigMatrix3.normalisiere3(parmat);

            float[] rest = RigMathe.drei(b.relBoneMat.get(new float[16]));
            float[] iparmat = RigMatrix3.invertiert3(parmat);
            // The pose rotation relative to the parent with the rest orientation removed, using
            // the transpose of rest in place of its inverse.
            float[] basis = RigMatrix3.mul3(RigMatrix3.transponiert3(rest), RigMatrix3.mul3(iparmat, bonemat));
            // The start offset is expressed in the parent's unscaled frame.
            IKVec3 startLokal = vec(RigMatrix3.mul3v(iparmat, start));

            if (dehnbar && seg.composite() != null)
            {
                /* Rotations-Segment traegt die Drehung, das translationale Kind traegt die Laenge
                 * und damit die Dehnung; seine lokalen Matrizen sind Identitaet */
                seg.setzeTransform(startLokal, zuIK(rest), zuIK(basis), 0D);
                seg.composite().setzeTransform(new IKVec3(), IKMat3.identitaet(), IKMat3.identitaet(), laenge);
            }
            else
            {
                seg.setzeTransform(startLokal, zuIK(rest), zuIK(basis), laenge);
            }

            /* Grenzen und Steifigkeit je Drehachse */
            if (g != null)
            {
                // Limits are set only for flagged axes, but stiffness is set on all three rotation
                // axes.
                for (int achse = 0; achse < 3; achse++)
                {
                    if (g.grenze()[achse])
                    {
                        IKUmrechnung.grenze(seg, achse, g.min()[achse], g.max()[achse]);
                    }

                    IKUmrechnung.steifigkeit(seg, achse, g.steifigkeit()[achse]);
                }
            }

            /* Dehnungs-Kanal */
            if (dehnbar)
            {
                // Channel 4 is the stretch channel; dehnung 0.5 gives stiffness 1 - 0.25 = 0.75.
                IKUmrechnung.steifigkeit(seg, 4, 1D - g.dehnung() * g.dehnung());
                IKUmrechnung.grenze(seg, 4, 0.001, 1e10);
            }

            segs[a] = seg;
            laengen[a] = laenge;
            // Zero marks a bone without stretch; schreibeZurueck relies on this.
            dehnungen[a] = dehnbar ? g.dehnung() : 0D;
        }

        return true;
    }

    /**
     * Setzt aus den Basisaenderungen der Segmente die neuen Bone-Matrizen zusammen und schreibt
     * sie auf {@code mat} und {@code originMat} zurueck.
     */
    private static void schreibeZurueck(
        RigRahmen rahmen, Baum baum, IKQSegment[] segs, double[] laengen, double[] dehnungen, float[][] pose,
        Map<BOBJBone, float[]> alt, boolean resultblend, float resultinf
    ) {
        int n = baum.pchan.size();
        float[][] bc = new float[n][];
        double[] ikstretch = new double[n];
        boolean hasstretch = false;

        // Stretch scaling is only computed when at least one bone in the chain stretches.
        for (double d : dehnungen)
        {
            hasstretch |= d > 0D;
        }

        for (int a = 0; a < n; a++)
        {
            // The solver's basis change as a column-major 3x3 array.
            bc[a] = ausIK(segs[a].basisAenderung());

            if (hasstretch)
            {
                int p = baum.parent.get(a);
                double parentstretch = p >= 0 ? ikstretch[p] : 1D;
                IKQSegment schub = segs[a].composite() != null ? segs[a].composite() : segs[a];

                if (dehnungen[a] > 0D && schub.translational())
                {
                    double trans = schub.translationsAenderung().y;
                    // The stretch factor is the new length over the old one: length 2 and
                    // translation change 1 give 1.5. A zero length gives 1.
                    ikstretch[a] = laengen[a] == 0D ? 1D : (trans + laengen[a]) / laengen[a];
                }
                else
                {
                    ikstretch[a] = 1D;
                }

                // The factor is taken relative to the parent's, because the child is later
                // multiplied onto the parent's new pose, which already carries that scale. A
                // parent and child both at 1.5 give the child 1.
                double stretch = parentstretch == 0D ? 1D : ikstretch[a] / parentstretch;

                for (int k = 0; k < 9; k++)
                {
                    bc[a][k] *= (float) stretch;
                }
            }

            /* Mit Pol-Ziel: Ergebnis nach Einfluss zur Einheit hin mischen */
            if (resultblend && resultinf != 1F)
            {
                bc[a] = RigZerlegung.mische3(RigMatrix3.einheit3(), bc[a], resultinf);
            }
        }

        /* Posen relativ zur alten Elternpose */
        float[][] chan = new float[n][];

        for (int a = 0; a < n; a++)
        {
            BOBJBone b = baum.pchan.get(a);

            // The local pose relative to the old parent pose; a bone without a parent bone keeps
            // its full pose.
            chan[a] = b.parentBone == null ? pose[a] : RigMathe.mul(RigMathe.invertiert(elternPose(b, alt, rahmen)), pose[a]);
        }

        Map<BOBJBone, float[]> neu = new IdentityHashMap<>();

        for (int a = 0; a < n; a++)
        {
            BOBJBone b = baum.pchan.get(a);
            /* an die neue Elternpose haengen, falls der Eltern-Bone schon geloest ist */
            float[] p = b.parentBone == null
                ? RigMathe.kopie(chan[a])
                : RigMathe.mul(neu.getOrDefault(b.parentBone, elternPose(b, alt, rahmen)), chan[a]);
            // Column lengths before correction: x, y and z scale.
            float[] scale = RigMathe.groesse(p);

            /* Spalten 0 und 2 auf die Laenge von Spalte 1 bringen, dann die Basisaenderung anwenden */
            RigMathe.setzeSpalte(p, 0, normLaenge(RigMathe.spalte(p, 0), scale[1]));
            RigMathe.setzeSpalte(p, 2, normLaenge(RigMathe.spalte(p, 2), scale[1]));
            p = RigMathe.mul(p, RigMathe.vier(bc[a]));

            /* Spalten 0 und 2: urspruengliche Laenge mal Skalierung der Basisaenderung */
            float[] ikScale = RigMatrix3.groesse3(bc[a]);

            // Restores the original x and z lengths times the basis change's scale, for example 2
            // times ikScale[0] for x.
            RigMathe.setzeSpalte(p, 0, normLaenge(RigMathe.spalte(p, 0), scale[0] * ikScale[0]));
            RigMathe.setzeSpalte(p, 2, normLaenge(RigMathe.spalte(p, 2), scale[2] * ikScale[2]));
            neu.put(b, p);

            /* originMat um dieselbe Aenderung wie mat nachfuehren */
            Matrix4f vorher = new Matrix4f(b.mat);
            // originMat receives the same relative change as mat: new mat times inverse old mat
            // times old originMat.
            b.mat.set(RigMathe.zuJoml(rahmen.ausPose(p)));
            b.originMat.set(new Matrix4f(b.mat).mul(vorher.invert()).mul(b.originMat));
        }
    }

    private static float[] elternPose(BOBJBone b, Map<BOBJBone, float[]> alt, RigRahmen rahmen)
    {
        // Start poses of chain parents take precedence; parents outside the chain are read from
        // rahmen.
        float[] p = alt.get(b.parentBone);

        return p != null ? p : rahmen.poseMat(b.parentBone);
    }

    private static float[] schwanz(float[] mat, float laenge)
    {
        // The bone's tail: position plus the y column times the given length.
        return RigVektor.summe(RigMathe.ort(mat), RigVektor.mal(RigMathe.spalte(mat, 1), laenge));
    }

    private static float[] normLaenge(float[] v, float laenge)
    {
        float d = RigVektor.punktprodukt(v, v);

        // Rescales v to the given length; a vector with near-zero squared length becomes the zero
        // vector instead of dividing by zero.
        return d > 1e-35F ? RigVektor.mal(v, laenge / (float) Math.sqrt(d)) : new float[3];
    }

    private static IKVec3 vec(float[] v)
    {
        return new IKVec3(v[0], v[1], v[2]);
    }

    static IKMat3 zuIK(float[] m)
    {
        // Reads the array column-major, index column*3 + row, and passes its entries one row at a
        // time.
        return IKMat3.von(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]);
    }

    static float[] ausIK(IKMat3 m)
    {
        float[] r = new float[9];

        for (int c = 0; c < 3; c++)
        {
            for (int z = 0; z < 3; z++)
            {
                // The inverse of zuIK: entry (z, c) goes to index c*3 + z, giving column-major
                // order.
                r[c * 3 + z] = (float) m.get(z, c);
            }
        }

        return r;
    }

    /* ─── Ergebnis-Cache ─────────────────────────────────────────
     * Gleiche Kette mit gleicher Signatur uebernimmt das gespeicherte Ergebnis. */

    private static Map<String, Ergebnis> CACHE = new HashMap<>();
    /**
     * Diagnose-Schalter: wenn gesetzt, schreibt {@link #loese} Segmentgeometrie + Ziele unter
     * {@code <mitschrift>-<letzter-bone>.txt} und die Bone-Namen mit Rest-Laenge unter
     * {@code <mitschrift>-<letzter-bone>.ketten}.
     */
    public static String mitschrift;

    private static Map<String, Ergebnis> cache()
    {
        // Recreates the map lazily if it has been set to null.
        if (CACHE == null)
        {
            CACHE = new HashMap<>();
        }

        return CACHE;
    }

    /** Namensliste der Kette als Cache-Schluessel. */
    private static String schluessel(Baum baum)
    {
        StringBuilder sb = new StringBuilder();

        for (BOBJBone b : baum.pchan)
        {
            // A separator follows every name, including the last one, so "a","b" gives "a/b/".
            sb.append(b.name).append('/');
        }

        return sb.toString();
    }

    /**
     * Hash-Kette ueber alles, was das Ergebnis bestimmt.
     */
    private static long signatur(Baum baum, Map<String, Gelenk> gelenke)
    {
        // A 31-based hash chain; float arrays are hashed by content, and the JOML Matrix4f hash
        // depends on its values.
        long h = 17L;
        h = h * 31L + baum.iterations;
        h = h * 31L + (baum.stretch ? 1L : 0L);

        for (BOBJBone b : baum.pchan)
        {
            h = h * 31L + b.mat.hashCode();

            Gelenk g = gelenke == null ? null : gelenke.get(b.name);

            if (g != null)
            {
                h = h * 31L + Arrays.hashCode(g.sperre()) + Arrays.hashCode(g.grenze());
                h = h * 31L + Arrays.hashCode(g.steifigkeit()) + Arrays.hashCode(g.min()) + Arrays.hashCode(g.max());
                h = h * 31L + Double.hashCode(g.dehnung());
            }
        }

        for (Ziel z : baum.ziele)
        {
            h = h * 31L + z.tip();
            h = h * 31L + Arrays.hashCode(z.zielWelt());
            h = h * 31L + (z.polWelt() == null ? 0 : Arrays.hashCode(z.polWelt()));
            // The 7 for a switched-off target is added to the same step as the influence hash.
            h = h * 31L + Float.hashCode(z.einfluss()) + (z.aus() ? 7L : 0L);
            h = h * 31L + (z.position() ? 1L : 0L) + (z.rotation() ? 2L : 0L);
            h = h * 31L + Float.hashCode(z.gewicht()) + Float.hashCode(z.orientGewicht());
            h = h * 31L + Double.hashCode(z.polWinkel());
        }

        return h;
    }

    /** Ergebnis einer Loesung: Bone-Namen + Kopien der zurueckgeschriebenen Matrizen. */
    private static final class Ergebnis
    {
        final long signatur;
        final boolean geloest;
        final String[] namen;
        final Matrix4f[] matrizen;
        final Matrix4f[] origin;

        Ergebnis(long signatur, List<BOBJBone> kette, boolean geloest)
        {
            this.signatur = signatur;
            this.geloest = geloest;
            this.namen = new String[kette.size()];
            this.matrizen = new Matrix4f[kette.size()];
            this.origin = new Matrix4f[kette.size()];

            for (int i = 0; i < kette.size(); i++)
            {
                this.namen[i] = kette.get(i).name;
                this.matrizen[i] = new Matrix4f(kette.get(i).mat);
                this.origin[i] = new Matrix4f(kette.get(i).originMat);
            }
        }

        /**
         * Matches names position by position, so a reordered chain with the same bones is not a
         * match.
         */
        boolean passt(List<BOBJBone> kette)
        {
            if (kette.size() != this.namen.length)
            {
                return false;
            }

            for (int i = 0; i < this.namen.length; i++)
            {
                if (!this.namen[i].equals(kette.get(i).name))
                {
                    return false;
                }
            }

            return true;
        }

        void anwenden(List<BOBJBone> kette)
        {
            for (int i = 0; i < this.matrizen.length; i++)
            {
                // Copies the stored values into the bones' existing matrices.
                kette.get(i).mat.set(this.matrizen[i]);
                kette.get(i).originMat.set(this.origin[i]);
            }
        }
    }

    /**
     * Schreibt Segmentgeometrie + Ziele zur Diagnose, vor dem Loesen und Zurueckschreiben.
     */
    private static void schreibeGeometrie(Baum baum, IKQSegment[] segs, double[] dehnungen, Map<String, Gelenk> gelenke)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(segs.length).append('\n');

        for (int a = 0; a < segs.length; a++)
        {
            IKQSegment seg = segs[a];
            Gelenk g = gelenke == null ? null : gelenke.get(baum.pchan.get(a).name);
            int flag = 0;

            for (int achse = 0; achse < 3; achse++)
            {
                if (g == null || !g.sperre()[achse])
                {
                    // One bit per free axis: a Gelenk locking only y gives binary 101, which is 5;
                    // a bone without a Gelenk gives 7.
                    flag |= 1 << achse;
                }
            }

            sb.append(flag).append(' ').append(baum.parent.get(a));
            anhaengen(sb, seg.start);
            anhaengenT(sb, seg.restBasis);
            anhaengenT(sb, seg.origBasis);
            // Writes the translation length of the stretch segment if present, else of the segment
            // itself, followed by the stretch amount or -1 when there is none.
            sb.append(String.format(Locale.ROOT, " %.7f %.7f",
                seg.composite() != null ? seg.composite().translation.y : seg.translation.y,
                dehnungen[a] > 0D ? dehnungen[a] : -1D
            ));
            sb.append('\n');
        }

        /* nur das Gewicht des ersten Ziels wird geschrieben */
        Ziel erstes = baum.ziele.isEmpty() ? null : baum.ziele.get(0);

        sb.append(String.format(Locale.ROOT, "%d ziele, iterationen %d, gewicht %.7f\n",
            baum.ziele.size(), baum.iterations, erstes == null ? 0F : erstes.gewicht()
        ));

        // Named after the last bone, with '/' replaced by '_' so that the name forms one path
        // component.
        String datei = mitschrift + "-" + baum.pchan.get(baum.pchan.size() - 1).name.replace('/', '_');

        try
        {
            Files.writeString(Path.of(datei + ".txt"), sb.toString());

            /* Bone-Namen mit Rest-Laenge */
            StringBuilder namen = new StringBuilder();

            for (BOBJBone b : baum.pchan)
            {
                namen.append(b.name).append(' ').append(b.restLength).append('\n');
            }

            Files.writeString(Path.of(datei + ".ketten"), namen.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void anhaengen(StringBuilder sb, IKVec3 v)
    {
        sb.append(String.format(Locale.ROOT, " %.7f %.7f %.7f", v.x, v.y, v.z));
    }

    private static void anhaengenT(StringBuilder sb, IKMat3 m)
    {
        for (int r = 0; r < 3; r++)
        {
            for (int c = 0; c < 3; c++)
            {
                // Emits m.get(c, r) with r outer and c inner, the same column-by-column order that
                // ausIK uses for its arrays.
                sb.append(String.format(Locale.ROOT, " %.7f", m.get(c, r)));
            }
        }
    }
}
