/*
 * Computes the deformation data of multi-segment B-bones for one frame and picks the segment for a
 * point. kinderZuweisen must run first, because resolving AUTO end handles reads verbundenesKind.
 * cacheBerechnen reuses rest data from a per-bone cache keyed by restSignature and lets
 * RigBBonePoseCache skip the pose rebuild on a hit. Otherwise it splines pose and rest, then fills
 * per-boundary deformation matrices, their pose-space and JOML forms and dual quaternions.
 * segmentIndex reads the results, namely verformMatrizen[0] and the boundary planes.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;

import org.joml.Matrix4f;

public final class RigBBone
{
    public static final int MAX_SUBDIV = 32;

    /*
     * bbs.bbone.fullRebuild=true umgeht den Pose-Cache und berechnet die
     * Posematrizen jedes Mal neu.
     */

    /* Ruhedaten je BOBJBBone, abgelegt unter der Signatur der Ruheparameter;
     * höchstens 4 Einträge, der älteste fällt heraus. ENABLE_REST_CACHE=false
     * baut sie jedes Mal neu. */
    private static final Map<BOBJBBone, LinkedHashMap<Long, RestState>> REST = new WeakHashMap<>();
    /**
     * The WeakHashMap above drops a bone's entries once that BOBJBBone is no longer strongly
     * reachable. Clearing this flag makes every call rebuild rest data and also skip the pose
     * cache, since no cached entry is found.
     */
    static volatile boolean ENABLE_REST_CACHE = true;

    private RigBBone()
    {}

    /**
     * Jeder Knochen merkt sich sein verbundenes Kind; vorher werden alle
     * Verweise zurückgesetzt.
     */
    public static void kinderZuweisen(BOBJArmature armature)
    {
        for (BOBJBone b : armature.orderedBones)
        {
            // Clearing first removes stale links from bones whose child is no longer connected. If
            // several connected children share a parent, the last one in orderedBones wins.
            b.verbundenesKind = null;
        }

        for (BOBJBone b : armature.orderedBones)
        {
            if (b.verbunden && b.parentBone != null)
            {
                b.parentBone.verbundenesKind = b;
            }
        }
    }

    public static void cacheBerechnen(RigRahmen rahmen, BOBJBone bone)
    {
        BOBJBBone bbone = bone.bbone;

        if (bbone == null || bbone.segmente <= 1)
        {
            return;
        }

        /* Ruhedaten sind frameunabhängig → unter der Signatur der Ruheparameter */
        long restKey = ENABLE_REST_CACHE ? restSignature(rahmen, bone, bbone) : 0L;
        LinkedHashMap<Long, RestState> entries = ENABLE_REST_CACHE ? REST.get(bbone) : null;
        RestState cached = entries == null ? null : entries.get(restKey);

        /* Poseparameter für beide Pfade */
        RigBBoneParam.Param poseParam = RigBBoneGriffe.params(rahmen, bone, false);
        float[] poseMat = rahmen.poseMat(bone);

        /* Pose-Cache nur bei vorhandenen Ruhedaten; bei Treffer entfällt die Neuberechnung */
        int[] poseInput = cached != null && !Boolean.getBoolean("bbs.bbone.fullRebuild")
            ? RigBBonePoseCache.input(poseParam, poseMat) : null;

        if (poseInput != null && RigBBonePoseCache.restore(bbone, cached, poseInput))
        {
            // After a hit the rest fields are written back from the cached RestState and the
            // method returns early.
            cached.restore(bbone);

            return;
        }

        bbone.poseMatrizen = RigBBoneSpline.spline(poseParam, true);

        int anzahl = bbone.segmente;

        float[] armMat, armInv;

        if (cached != null)
        {
            // restore assigns the stored arrays themselves, so the bone and the cache share them,
            // and writes into ruheMatrizen would alter the cached entry.
            cached.restore(bbone);
            armMat = cached.armMat;
            armInv = cached.armInv;
        }
        else
        {
            bbone.ruheMatrizen = RigBBoneSpline.spline(RigBBoneGriffe.params(rahmen, bone, true), true);

            if ("CURVED".equals(bbone.mapping))
            {
                RigBBoneKurve.grenzen(rahmen, bone);
            }
            else
            {
                bbone.grenzPunkt = null;
            }

            armMat = rahmen.armMat(bone);
            armInv = RigMathe.invertiert(armMat);

            if (ENABLE_REST_CACHE)
            {
                if (entries == null)
                {
                    // Access order (third argument true) makes get move an entry to the end. As a
                    // result, the first key removed below is the least recently used of the more
                    // than 4 entries.
                    entries = new LinkedHashMap<>(8, 0.75F, true);

                    REST.put(bbone, entries);
                }

                entries.put(restKey, new RestState(
                    bbone.ruheMatrizen, bbone.grenzPunkt, bbone.grenzNormale,
                    bbone.grenzVersatz, bbone.grenzTiefe, bbone.bogenLaengeKehrwert,
                    armMat, armInv));

                if (entries.size() > 4)
                {
                    Iterator<Long> oldest = entries.keySet().iterator();

                    oldest.next();
                    oldest.remove();
                }
            }
        }

        /* Kanalmatrix: Pose relativ zur Ruhe */
        float[] chanMat = RigMathe.mul(poseMat, armInv);

        // Slot 0 holds armInv, and slots 1 to anzahl + 1 hold the anzahl + 1 segment boundaries.
        // With 4 segments there are 5 boundaries and arrays of length 6, while dualQuats is
        // indexed by boundary directly.
        bbone.verformMatrizen = new float[anzahl + 2][];
        bbone.verformBBS = new float[anzahl + 2][];
        bbone.verformJoml = new Matrix4f[anzahl + 2];
        bbone.dualQuats = new Object[anzahl + 1];

        bbone.verformMatrizen[0] = armInv;

        float[] poseArmMat = RigMathe.mul(chanMat, armMat);
        float[] poseIdentity = rahmen.zuPose(RigMathe.einheit());

        /* Deformationsmatrix je Segmentgrenze */
        for (int i = 0; i <= anzahl; i++)
        {
            float[] tmat = RigMathe.invertiert(bbone.ruheMatrizen[i]);
            // Each boundary matrix is poseArmMat times the posed spline frame times the inverse
            // rest spline frame times armInv, multiplied left to right.
            float[] verform = RigMathe.mul(RigMathe.mul(RigMathe.mul(poseArmMat, bbone.poseMatrizen[i]), tmat), armInv);

            bbone.verformMatrizen[i + 1] = verform;

            /* Vorberechnete Fassung im Pose-Raum und als JOML-Matrix */
            bbone.verformBBS[i + 1] = rahmen.ausPose(RigMathe.mul(verform, poseIdentity));
            bbone.verformJoml[i + 1] = RigMathe.zuJoml(bbone.verformBBS[i + 1]);

            /* Normalisierte Ruhebasis für die dualen Quaternionen */
            float[] basis = RigMathe.mul(armMat, bbone.ruheMatrizen[i]);

            RigMathe.normalisiere(basis);
            bbone.dualQuats[i] = RigDualQuat.aus(basis, verform);
        }

        if (poseInput != null)
        {
            // A pose key exists only when rest data was already cached, so the call that first
            // builds rest data stores no pose data.
            RigBBonePoseCache.store(bbone, cached, poseInput);
        }
    }

    /* --------------------------------------------------------
     * Ruhedaten-Signatur
     * -------------------------------------------------------- */

    private static long restSignature(RigRahmen rahmen, BOBJBone bone, BOBJBBone bbone)
    {
        long hash = 17L;

        // The identity hash keeps separate entries per RigRahmen instance. The mix uses the
        // times-31 scheme in a long, letting overflow wrap, and covers only rest-related inputs,
        // so pose changes do not invalidate rest data.
        hash = hash * 31 + System.identityHashCode(rahmen);
        hash = hash * 31 + bone.boneMat.hashCode();
        hash = hash * 31 + Float.floatToIntBits(bone.restLength);
        hash = hash * 31 + bbone.segmente;
        hash = hash * 31 + (bbone.mapping == null ? 0 : bbone.mapping.hashCode());
        hash = hash * 31 + Arrays.hashCode(bbone.griffTyp);
        hash = hash * 31 + Arrays.deepHashCode(bbone.griffSkala);
        hash = hash * 31 + Arrays.hashCode(bbone.griffEase);
        hash = hash * 31 + Boolean.hashCode(bbone.endrollAlsInroll);
        hash = hash * 31 + Boolean.hashCode(bbone.skaliertEasing);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheEase);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheRoll);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheKurveIn);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheKurveOut);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheSkalaIn);
        hash = hash * 31 + Arrays.hashCode(bbone.ruheSkalaOut);

        /* Griffknochen fließen über Name, Ruhematrix, Länge und Segmentzahl ein */
        BOBJBone[] grips = RigBBoneGriffe.griffe(bone);

        for (BOBJBone grip : grips)
        {
            hash = hash * 31 + (grip == null ? 0 : grip.name.hashCode());

            if (grip != null)
            {
                hash = hash * 31 + grip.boneMat.hashCode();
                hash = hash * 31 + Float.floatToIntBits(grip.restLength);
                hash = hash * 31 + (grip.bbone == null ? 0 : grip.bbone.segmente);
            }
        }

        /* Bei endrollAlsInroll zählt der Endroll des Startgriffs mit */
        if (bbone.endrollAlsInroll)
        {
            BOBJBone prev = grips[0];
            // A null start handle, or one without bbone, contributes 0.
            hash = hash * 31 + (prev != null && prev.bbone != null ? Float.floatToIntBits(prev.bbone.ruheRoll[1]) : 0);
        }

        return hash;
    }

    /* --------------------------------------------------------
     * Segmentwahl
     * -------------------------------------------------------- */

    /**
     * Segmentindex und Überblendfaktor aus der relativen Lage entlang des
     * Knochens, beides geklemmt.
     */
    public static void klemmeSegmentIndex(int segments, float headTail, int[] rIndex, float[] rBlend)
    {
        headTail = Math.max(0.0F, Math.min(1.0F, headTail));

        // Example with 4 segments: 0.6 gives pre 2.4, index 2 and blend 0.4. A value of 1.0 gives
        // pre 4, index clamped to 3 and blend 1, so the tail stays in the last segment.
        float pre = headTail * segments;
        int index = (int) Math.floor(pre);

        index = Math.max(0, Math.min(segments - 1, index));

        float blend = Math.max(0.0F, Math.min(1.0F, pre - index));

        rIndex[0] = index;
        rBlend[0] = blend;
    }

    /**
     * Segment für einen Punkt: mit Grenzebenen über die Kurve, sonst über die
     * lokale y-Koordinate in der Ruhe des Knochens.
     */
    public static void segmentIndex(BOBJBone bone, float[] koordinaten, int[] rIndex, float[] rBlend)
    {
        BOBJBBone bbone = bone.bbone;

        // cacheBerechnen clears grenzPunkt for mappings other than CURVED; for CURVED its content
        // comes from RigBBoneKurve.grenzen.
        if (bbone.grenzPunkt != null)
        {
            RigBBoneKurve.gekruemmt(bbone, koordinaten, rIndex, rBlend);

            return;
        }

        /* y in der Ruhe des Knochens */
        float[] matrix = bbone.verformMatrizen[0];
        // Entries 1, 5, 9 and 13 form the y output of armInv applied to the point with w = 1 when
        // the flat array is column-major. Dividing by restLength then maps positions along the
        // bone onto the 0 to 1 range.
        float y = matrix[1] * koordinaten[0] + matrix[5] * koordinaten[1] + matrix[9] * koordinaten[2] + matrix[13];

        klemmeSegmentIndex(bbone.segmente, y / bone.restLength, rIndex, rBlend);
    }

    /**
     * Zwischengespeicherte Ruhedaten samt Armature-Matrix und ihrer Inversen.
     */
    private record RestState(
        float[][] matrices, float[][] grenzPunkt, float[][] grenzNormale, float[] grenzVersatz,
        float[] grenzTiefe, float bogenLaengeKehrwert, float[] armMat, float[] armInv)
    {
        /**
         * armMat and armInv stay in the record and are read directly by cacheBerechnen instead of
         * being written to the bone.
         */
        private void restore(BOBJBBone bbone)
        {
            bbone.ruheMatrizen = matrices;
            bbone.grenzPunkt = grenzPunkt;
            bbone.grenzNormale = grenzNormale;
            bbone.grenzVersatz = grenzVersatz;
            bbone.grenzTiefe = grenzTiefe;
            bbone.bogenLaengeKehrwert = bogenLaengeKehrwert;
        }
    }
}
