/*
 * Attaches a rig loaded by id to a model's armature and evaluates it as the armature's constraint
 * hook. installieren loads the rig through RigDatei and hooks it in, and flaggen copies per-bone
 * flags (parent-space offsets, scale inheritance, Euler order, BBone data, envelopes) onto the
 * bones. Each pose pass goes through auswerten. It runs property drivers first, then walks bones
 * parents-first: channel and BBone drivers, base computation, rest channel, constraints in world
 * space, then IK chains and the recomputation of descendants. shapeKeys evaluates shape-key
 * drivers and keeps the last four results keyed by the armature's evaluated signature. The shared
 * RigTreiber needs its knochen and rahmen fields, so every entry point rebinds them before
 * evaluating.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJPoseSnapshot;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.obj.shapes.ShapeKeys;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix4f;

/**
 * Rig-Logik fuer ein Modell: wertet Bone-Zwaenge und IK aus und traegt
 * Treiber-, Kanal- und Shape-Key-Plaene.
 */
public final class RigMechanik implements BOBJArmature.Zwang
{
    /* Schaltet den Cache der Shape-Key-Werte nach Posen-Signatur. */
    public static volatile boolean ENABLE_SHAPE_CACHE = true;

    /** Topologische Reihenfolge (Eltern vor Kindern), Namen. */
    private final List<String> reihenfolge;

    /** Bone-Constraints nach Bone-Namen. */
    private final Map<String, List<MapType>> proBone;

    /** Zaehler fuer unbekannte Zwangstypen und nicht setzbare Eigenschaften. */
    public final Map<String, Integer> unbekannt = new HashMap<>();

    /** Wert-Treiber. */
    public final RigTreiber treiber = new RigTreiber();

    /** IK-Plan (null: keine IK-Ketten). */
    RigIKKetten ketten;

    /**
     * Optional incremental evaluation: when set, begin supplies the dirty-bone bitset for
     * auswerten and poseGespeichert hands it each stored snapshot.
     */
    RigIncrementalPose incremental;

    /** Shape-Key-Treiber, Knochen-Flaggen, Huellen und Ruhekanaele nach
     * Namen. */
    final Map<String, MapType> shapeTreiber = new HashMap<>();

    /**
     * Per-bone flag maps read by flaggen; a bone without an entry gets every flag off and no
     * rotation mode.
     */
    final Map<String, MapType> knochenFlags = new HashMap<>();

    /**
     * Per-bone envelope data, turned by flaggen into {head radius, tail radius, distance} with 0
     * as the default.
     */
    final Map<String, MapType> huellen = new HashMap<>();

    /**
     * Extra per-bone matrix, right-multiplied onto mat and originMat right after the bone's base
     * computation and before its constraints.
     */
    final Map<String, Matrix4f> ruhekanal = new HashMap<>();

    /** Kanal-Treiber nach Bone-Namen. */
    final Map<String, List<MapType>> kanalTreiber = new HashMap<>();

    /** Eigenschafts-Treiber. */
    final List<MapType> propTreiber = new ArrayList<>();

    /**
     * Flat list of BBone shape drivers; auswerten groups it by its "bone" key once into
     * bboneTreiberNachBone and reuses that grouping from then on.
     */
    final List<MapType> bboneTreiber = new ArrayList<>();

    /**
     * Lazily built grouping of bboneTreiber; null until the first non-rest auswerten call.
     */
    private Map<String, List<MapType>> bboneTreiberNachBone;

    /**
     * Set once poseCacheSicher has computed its answer; the answer is never recomputed afterwards.
     */
    private boolean poseCacheGeprueft;

    private boolean poseCacheSicher;

    /**
     * One input mask array per armature, built on first request. The weak keys let an entry drop
     * once its armature is no longer reachable.
     */
    private final java.util.WeakHashMap<BOBJArmature, int[]> eingabeMasken = new java.util.WeakHashMap<>();

    /**
     * Access-ordered map (third constructor argument true), so iteration starts at the least
     * recently used signature; shapeKeys trims it to four entries.
     */
    private final LinkedHashMap<Long, Map<String, Float>> shapeSnapshots = new LinkedHashMap<>(8, 0.75F, true);

    /** Koordinatenrahmen des Modells. */
    RigRahmen rahmen = RigRahmen.einheit();

    /** true: nur Ruhelage setzen, keine Zwaenge. */
    boolean ruhelage;

    /** Knochen mit BBone-Daten. */
    private final List<String> bboneKnochen = new ArrayList<>();

    /**
     * Keeps the given references as they are; reihenfolge() hands the same list back out.
     */
    RigMechanik(List<String> reihenfolge, Map<String, List<MapType>> proBone)
    {
        this.reihenfolge = reihenfolge;
        this.proBone = proBone;
    }

    @Override
    public long eingabeSignatur()
    {
        // Mixes the controller signature with the raw bits of the frame value. Example: controller
        // signature 2 and bild 1.0F (bits 1065353216) give 2 * 31 + 1065353216 = 1065353278.
        return this.treiber.regler.eingabeSignatur() * 31L + Float.floatToIntBits(this.treiber.bild);
    }

    @Override
    public int[] eingabeMasken(BOBJArmature b)
    {
        // In rest mode no masks are offered, so callers get null instead of a cached array.
        if (this.ruhelage)
        {
            return null;
        }

        return this.eingabeMasken.computeIfAbsent(b, key -> RigEingabeMasken.bauen(this, key));
    }

    @Override
    public boolean poseCacheSicher()
    {
        if (!this.poseCacheGeprueft)
        {
            // Property drivers rewrite controller values during evaluation, so their mere presence
            // makes the pose cache unsafe.
            boolean sicher = this.propTreiber.isEmpty();

            for (List<MapType> stapel : this.proBone.values())
            {
                for (MapType c : stapel)
                {
                    String typ = c.getString("typ", "");

                    // A constraint with driven fields is unsafe, and so is a STRETCH_TO or
                    // LIMIT_DISTANCE whose stored length (under either alias) is zero or negative.
                    if (c.has("treiber_felder")
                        || (("STRETCH_TO".equals(typ) && RigZwangBasis.zahl(c, "rest_length", "ruhe_laenge", 0F) <= 0F)
                            || ("LIMIT_DISTANCE".equals(typ) && RigZwangBasis.zahl(c, "distance", "distanz", 0F) <= 0F)))
                    {
                        sicher = false;
                    }
                }
            }

            // Both fields are set together, so later changes to proBone or propTreiber are not
            // reflected in the answer.
            this.poseCacheSicher = sicher;
            this.poseCacheGeprueft = true;
        }

        return this.poseCacheSicher;
    }

    @Override
    public void poseAusCache(BOBJArmature knochen)
    {
        // A pose restored from the cache skips auswerten, so only the driver context is rebound
        // here; later shapeKeys and polVon calls then read the current armature.
        this.treiber.knochen = knochen;
        this.treiber.rahmen = this.rahmen;
    }

    @Override
    public void poseGespeichert(braridor.bbs_mod.bobj.BOBJPoseSnapshot p)
    {
        if (this.incremental != null)
        {
            // Snapshots are only remembered when incremental evaluation is active; otherwise they
            // are ignored.
            this.incremental.remember(p);
        }
    }

    public static void leeren()
    {
        // Delegates entirely to RigDatei.leeren.
        RigDatei.leeren();
    }

    /** Setzt die Rig-Logik in ein geladenes Modell ein und verdrahtet
     * sie. Einmal pro Modellinstanz (Idempotenz ueber armature.zwang). */
    public static void installieren(BOBJModel modell, String rigId)
    {
        BOBJArmature knochen = modell == null ? null : modell.getArmature();

        // A missing model, armature or empty rig id leaves the model untouched.
        if (knochen == null || rigId == null || rigId.isEmpty())
        {
            return;
        }

        // Only an empty hook or another RigMechanik may be replaced.
        if (knochen.zwang != null && !(knochen.zwang instanceof RigMechanik))
        {
            /* fremder Zwangstrang: nicht ueberstimmen */
            return;
        }

        RigMechanik mechanik = RigDatei.laden(rigId);

        // If RigDatei returns the instance that is already installed, nothing is redone, so
        // repeated calls for the same rig are no-ops.
        if (mechanik != null && knochen.zwang != mechanik)
        {
            knochen.zwang = mechanik;
            // Flags are applied before posenMarkieren so the next pose pass already sees the new
            // bone settings.
            mechanik.flaggen(knochen);

            knochen.posenMarkieren();
        }
    }

    /** Uebertraegt Rahmen und Knochen-Flaggen auf die Armatur. */
    private void flaggen(BOBJArmature knochen)
    {
        this.treiber.rahmen = this.rahmen;

        knochen.rigPoseWandler = this.rahmen.poseWandler();

        // Cleared because flaggen runs again whenever a different rig instance is installed on an
        // armature.
        this.bboneKnochen.clear();

        for (BOBJBone bo : knochen.orderedBones)
        {
            MapType f = this.knochenFlags.get(bo.name);
            String skala = f == null ? null : f.getString("skala");
            String modus = f == null ? null : f.getString("dreh_modus");

            // lokal_loc defaults to true, so the flag is set only when a flag map says false
            // explicitly.
            bo.elternraumVerschiebung = f != null && !f.getBool("lokal_loc", true);
            // A missing, empty or "FULL" scale mode is stored as null; any other string is kept as
            // it is.
            bo.skalenErbe = skala == null || skala.isEmpty() || "FULL".equals(skala) ? null : skala;
            bo.verbunden = f != null && f.getBool("verbunden", false);
            bo.keineElternDrehung = f != null && !f.getBool("erbt_dreh", true);
            // Only an exact three-letter non-XYZ mode becomes an Euler order, while any non-empty
            // non-XYZ mode becomes drehModus. Example: "QUATERNION" gives drehModus "QUATERNION"
            // and eulerOrdnung null; "ZXY" sets both fields to "ZXY".
            bo.eulerOrdnung = modus == null || modus.length() != 3 || "XYZ".equals(modus) ? null : modus;
            bo.drehModus = modus == null || modus.isEmpty() || "XYZ".equals(modus) ? null : modus;
            bo.bbone = f != null && f.has("bbone") ? bbone(f.getMap("bbone")) : null;

            if (bo.bbone != null)
            {
                this.bboneKnochen.add(bo.name);
            }

            MapType h = this.huellen.get(bo.name);

            bo.huelle = h == null ? null : new float[] { h.getFloat("kopf_radius", 0F), h.getFloat("schwanz_radius", 0F), h.getFloat("abstand", 0F) };
            bo.huelleMult = h != null && h.getBool("mult_huelle", false);
        }

        /* BBone-Griffknochen erst nach allen Zuweisungen aufloesen;
         * fehlende Namen -> null. */
        for (String n : this.bboneKnochen)
        {
            // Handles are resolved in a second loop because a handle may name a bone that comes
            // later in orderedBones; names not found in the armature resolve to null.
            BOBJBBone d = knochen.bones.get(n).bbone;

            for (int e = 0; e < 2; e++)
            {
                d.griffKnochen[e] = d.griff[e] == null ? null : knochen.bones.get(d.griff[e]);
            }
        }

        // Called only after every bone has its BBone data and handle bones in place.
        RigBBone.kinderZuweisen(knochen);
    }

    private static BOBJBBone bbone(MapType m)
    {
        BOBJBBone d = new BOBJBBone();

        // Defaults apply when a key is missing: 1 segment, offsets 0, mapping "STRAIGHT", handle
        // type "AUTO".
        d.segmente = m.getInt("segmente", 1);
        d.x = m.getFloat("x", 0F);
        d.z = m.getFloat("z", 0F);
        d.mapping = m.getString("mapping", "STRAIGHT");
        d.endrollAlsInroll = m.getBool("endroll_als_inroll", false);
        d.skaliertEasing = m.getBool("skaliert_easing", false);

        ListType typ = m.getList("griff_typ");
        ListType griff = m.getList("griff");
        ListList skala = new ListList(m.getList("griff_skala"));
        ListType ease = m.getList("griff_ease");

        // There are exactly two handle slots; lists that are missing or too short leave the type
        // at "AUTO", the name at null and ease and scale flags at false.
        for (int e = 0; e < 2; e++)
        {
            d.griffTyp[e] = typ != null && e < typ.size() ? typ.getString(e) : "AUTO";
            d.griff[e] = griff != null && e < griff.size() ? griff.getString(e) : null;
            d.griffEase[e] = ease != null && e < ease.size() && ease.getBool(e);

            for (int a = 0; a < 3; a++)
            {
                d.griffSkala[e][a] = skala.bool(e, a);
            }
        }

        // The rest and pose layers use the same key layout; a missing "ruhe" or "pose" map leaves
        // those arrays untouched.
        ebene(m.getMap("ruhe"), d.ruheEase, d.ruheRoll, d.ruheKurveIn, d.ruheKurveOut, d.ruheSkalaIn, d.ruheSkalaOut);
        ebene(m.getMap("pose"), d.poseEase, d.poseRoll, d.poseKurveIn, d.poseKurveOut, d.poseSkalaIn, d.poseSkalaOut);

        return d;
    }

    /** Verschachtelte ListType der Griff-Skalenachsen. */
    private record ListList(ListType l)
    {
        boolean bool(int e, int a)
        {
            // A missing outer list, a missing inner list or an out-of-range index all read as
            // false.
            ListType inner = this.l != null && e < this.l.size() ? this.l.getList(e) : null;

            return inner != null && a < inner.size() && inner.getBool(a);
        }
    }

    private static void ebene(MapType m, float[] ease, float[] roll, float[] kurveIn, float[] kurveOut, float[] skalaIn, float[] skalaOut)
    {
        if (m == null)
        {
            return;
        }

        fuelle(m.getList("ease"), ease);
        fuelle(m.getList("roll"), roll);
        fuelle(m.getList("kurve_in"), kurveIn);
        fuelle(m.getList("kurve_out"), kurveOut);
        fuelle(m.getList("skala_in"), skalaIn);
        fuelle(m.getList("skala_out"), skalaOut);
    }

    private static void fuelle(ListType l, float[] ziel)
    {
        // Copies at most the target array's length. Example: a 3-element target and a 2-element
        // list set indices 0 and 1 and keep target[2] as it was; extra list entries are ignored.
        for (int i = 0; l != null && i < ziel.length && i < l.size(); i++)
        {
            ziel[i] = l.getFloat(i);
        }
    }

    @Override
    public boolean auswerten(BOBJArmature knochen)
    {
        this.treiber.knochen = knochen;
        this.treiber.rahmen = this.rahmen;

        // Rest mode puts mat and originMat back to boneMat and publishes skin matrices without
        // running any drivers or constraints.
        if (this.ruhelage)
        {
            /* Ruhelage: Matrizen auf Ruhelage setzen, keine Zwaenge. */
            for (BOBJBone bo : knochen.orderedBones)
            {
                bo.mat.set(bo.boneMat);
                bo.originMat.set(bo.boneMat);
                knochen.matrices[bo.index] = bo.hautMatrix();
            }

            return true;
        }

        // A null bitset means the whole armature is evaluated.
        BitSet dirty = this.incremental == null ? null : this.incremental.begin(knochen, this);

        // Runs before any bone so that drivers evaluated later in this pass read the updated
        // controller values.
        eigenschaftsTreiber();

        Set<BOBJBone> verarbeitet = RigBoneSet.processed(knochen);
        Map<String, List<MapType>> bboneNachBone = this.bboneTreiberNachBone;

        // Drivers without a "bone" key are dropped from the grouping.
        if (bboneNachBone == null)
        {
            bboneNachBone = new HashMap<>();

            for (MapType treiber : this.bboneTreiber)
            {
                String bone = treiber.getString("bone");

                if (bone != null)
                {
                    List<MapType> liste = bboneNachBone.get(bone);

                    if (liste == null)
                    {
                        liste = new ArrayList<>();
                        bboneNachBone.put(bone, liste);
                    }

                    liste.add(treiber);
                }
            }

            this.bboneTreiberNachBone = bboneNachBone;
        }

        // Parents come before children, so every bone computes from parent matrices already final
        // for this pass; names missing from the armature are skipped.
        for (String name : this.reihenfolge)
        {
            BOBJBone bone = knochen.bones.get(name);

            if (bone == null)
            {
                continue;
            }

            // A clean bone keeps last pass's matrices but is still marked processed, so
            // nachrechnen can recompute it if an IK chain moves one of its ancestors.
            if (dirty != null && !dirty.get(bone.index))
            {
                verarbeitet.add(bone);
                continue;
            }

            // Channel and BBone drivers write into the bone's transform before boneAuswerten, so
            // the computation below already sees the driven values.
            for (MapType k : this.kanalTreiber.getOrDefault(name, List.of()))
            {
                kanalSetzen(bone, k, this.treiber.wert(k.getMap("treiber"), 0F));
            }

            for (MapType k : bboneNachBone.getOrDefault(name, List.of()))
            {
                bboneSetzen(bone, k, this.treiber.wert(k.getMap("treiber"), 0F));
            }

            boneAuswerten(knochen, bone);
            verarbeitet.add(bone);

            /* IK-Kette loesen, dann abhaengige Knochen nachrechnen. */
            if (this.ketten != null && this.ketten.hat(name))
            {
                List<BOBJBone> kette = this.ketten.loese(knochen, name, this.treiber, this.rahmen);

                for (BOBJBone b : kette)
                {
                    knochen.matrices[b.index] = b.hautMatrix();
                }

                nachrechnen(knochen, kette, verarbeitet);
            }
        }

        /* BBone-Caches nach der Pose berechnen. */
        for (String n : this.bboneKnochen)
        {
            RigBBone.cacheBerechnen(this.rahmen, knochen.bones.get(n));
        }

        return true;
    }

    /** Rechnet bereits verarbeitete Nachfahren einer IK-Kette nach. */
    private void nachrechnen(BOBJArmature knochen, List<BOBJBone> kette, Set<BOBJBone> verarbeitet)
    {
        // Bones that are not yet processed are skipped here; the main loop reaches them later and
        // computes them from their moved parents.
        Set<BOBJBone> ketteSet = RigBoneSet.chain(verarbeitet, kette);

        for (String name : this.reihenfolge)
        {
            BOBJBone bone = knochen.bones.get(name);

            if (bone == null || !verarbeitet.contains(bone) || ketteSet.contains(bone))
            {
                continue;
            }

            /* Nachfahre eines Kettenknochens? */
            boolean nachfahre = false;

            // Walks every ancestor, so a bone counts as a descendant even when the chain bone is
            // several levels up.
            for (BOBJBone p = bone.parentBone; p != null && !nachfahre; p = p.parentBone)
            {
                nachfahre = ketteSet.contains(p);
            }

            if (!nachfahre)
            {
                continue;
            }

            boneAuswerten(knochen, bone);
            ketteSet.add(bone);
        }
    }

    /** Ein Bone einzeln: Grundrechnung, Ruhekanal, Zwaenge, Hautmatrix. */
    private void boneAuswerten(BOBJArmature knochen, BOBJBone bone)
    {
        // The skin matrix from compute is provisional; it is replaced at the end once the rest
        // channel and constraints have changed mat.
        knochen.matrices[bone.index] = bone.compute();

        Matrix4f kanal = this.ruhekanal.get(bone.name);

        if (kanal != null)
        {
            // The same matrix is right-multiplied onto both matrices so that mat and originMat
            // stay consistent.
            bone.mat.mul(kanal);
            bone.originMat.mul(kanal);
        }

        List<MapType> liste = this.proBone.get(bone.name);

        if (liste != null && !liste.isEmpty())
        {
            zwaenge(knochen, bone, liste);
        }

        knochen.matrices[bone.index] = bone.hautMatrix();
    }

    /** Setzt Eigenschaften ueber Treiber, geklemmt nach dem Regler-Schema. */
    private void eigenschaftsTreiber()
    {
        for (MapType p : this.propTreiber)
        {
            String bone = p.getString("bone");
            String prop = p.getString("prop");
            // The current controller value is both the driver's fallback and the base it may build
            // on.
            float alt = this.treiber.regler.wertVon(bone, prop, 0F);
            float v = this.treiber.wert(p.getMap("treiber"), alt);
            String art = this.treiber.regler.artVon(bone, prop);
            MapType schema = this.treiber.regler.reglerVon(bone).get(prop);

            if (schema != null && schema.has("min"))
            {
                // The min clamp runs before the max clamp, so with min above max the result ends
                // at max.
                v = Math.max(schema.getFloat("min", -Float.MAX_VALUE), v);
            }

            if (schema != null && schema.has("max"))
            {
                v = Math.min(schema.getFloat("max", Float.MAX_VALUE), v);
            }

            if ("int".equals(art))
            {
                // The int cast truncates toward zero. Example: -1.7 becomes -1 and 2.9 becomes 2.
                v = (int) v;
            }
            else if ("bool".equals(art))
            {
                // Threshold just under one half: 0.5 gives 1, 0.4 gives 0.
                v = v > 0.49999994F ? 1F : 0F;
            }

            if (!this.treiber.regler.setze(bone, prop, v))
            {
                // A property that cannot be set is counted under "prop-treiber:<bone>.<prop>" and
                // the loop continues.
                this.unbekannt.merge("prop-treiber:" + bone + "." + prop, 1, Integer::sum);
            }
        }
    }

    /** Setzt einen Kanal (Skala, Ort oder Euler-Drehung) auf einer Achse. */
    private static void kanalSetzen(BOBJBone bone, MapType k, float wert)
    {
        // The axis is clamped into 0..2. Example: 5 becomes 2 and -1 becomes 0.
        int achse = Math.max(0, Math.min(2, k.getInt("achse", 0)));
        String art = k.getString("art");

        if ("kanal_skala".equals(art))
        {
            bone.transform.scale.setComponent(achse, wert);
        }
        else if ("kanal_ort".equals(art))
        {
            bone.transform.translate.setComponent(achse, wert);
        }
        else if (!"QUATERNION".equals(k.getString("modus", "XYZ")))
        {
            /* Drehkanaele nur im Euler-Modus */
            bone.transform.rotationMode = braridor.bbs_mod.utils.pose.Transform.RotationMode.EULER;
            bone.transform.rotate.setComponent(achse, wert);
        }
    }

    /** BBone-Form-Treiber: setzt ein BBone-Feld auf der Ruhe- oder
     * Pose-Seite. */
    private static void bboneSetzen(BOBJBone bone, MapType k, float wert)
    {
        // Drivers on a bone without BBone data are ignored.
        BOBJBBone d = bone.bbone;

        if (d == null)
        {
            return;
        }

        boolean ruhe = k.getBool("ruhe", false);
        // The axis is used only by the scale fields. Example: feld "bbone_scalein" with ruhe true
        // and achse 1 writes ruheSkalaIn[1]; ease, roll and curve fields use fixed indices 0 and
        // 1.
        int achse = Math.max(0, Math.min(2, k.getInt("achse", 0)));

        switch (k.getString("feld", ""))
        {
            case "bbone_easein" -> (ruhe ? d.ruheEase : d.poseEase)[0] = wert;
            case "bbone_easeout" -> (ruhe ? d.ruheEase : d.poseEase)[1] = wert;
            case "bbone_rollin" -> (ruhe ? d.ruheRoll : d.poseRoll)[0] = wert;
            case "bbone_rollout" -> (ruhe ? d.ruheRoll : d.poseRoll)[1] = wert;
            case "bbone_curveinx" -> (ruhe ? d.ruheKurveIn : d.poseKurveIn)[0] = wert;
            case "bbone_curveinz" -> (ruhe ? d.ruheKurveIn : d.poseKurveIn)[1] = wert;
            case "bbone_curveoutx" -> (ruhe ? d.ruheKurveOut : d.poseKurveOut)[0] = wert;
            case "bbone_curveoutz" -> (ruhe ? d.ruheKurveOut : d.poseKurveOut)[1] = wert;
            case "bbone_scalein" -> (ruhe ? d.ruheSkalaIn : d.poseSkalaIn)[achse] = wert;
            case "bbone_scaleout" -> (ruhe ? d.ruheSkalaOut : d.poseSkalaOut)[achse] = wert;
            default ->
            { /* unbekanntes Feld: still ignoriert */ }
        }
    }

    /** Wendet die Zwaenge eines Bones im Weltraum an und mischt nach
     * Einfluss. */
    private void zwaenge(BOBJArmature knochen, BOBJBone bone, List<MapType> liste)
    {
        // cob is the bone's world matrix as a float[16]. The head position and a copy of mat are
        // saved first for the connected-bone rule and for updating originMat afterwards.
        float[] cob = this.rahmen.weltMat(bone);
        float[] kopfVorher = RigMathe.ort(cob);
        Matrix4f vorher = new Matrix4f(bone.mat);

        for (MapType c : liste)
        {
            // Invalid or switched-off constraints are skipped before felderSetzen, so their driven
            // fields are not written.
            if (c.getBool("ungueltig", false) || this.treiber.abgeschaltet(c))
            {
                continue;
            }

            float enf = this.treiber.einfluss(c);

            // Driven fields are written before the influence check, so a constraint at influence 0
            // still gets its field values updated but changes no matrix.
            this.treiber.felderSetzen(c);

            if (enf == 0F)
            {
                continue;
            }

            float[] eigenRaum = RigZiel.eigenRaum(this.rahmen, knochen, c);

            /* in den Eigenraum wandeln, anwenden, zurueckwandeln */
            float[] oldmat = RigMathe.kopie(cob);
            String eigen = c.getString("raum_o", "WORLD");

            // Converts from world into the owner space named by raum_o (default WORLD), and after
            // the constraint converts back unless it has already produced a world matrix.
            cob = RigRaum.wandle(this.rahmen, bone, bone, eigenRaum, cob, "WORLD", eigen, false);

            /* CHILD_OF liefert bereits eine Weltmatrix */
            boolean ruhig = anwenden(knochen, bone, cob, c, eigenRaum);

            cob = ruhig ? cob : RigRaum.wandle(this.rahmen, bone, bone, eigenRaum, cob, eigen, "WORLD", false);

            // Influence below 1 blends from this constraint's input matrix; 1 or above keeps the
            // full result. Example: at 0.25 the result lies a quarter of the way from oldmat to
            // the new cob.
            if (enf < 1F)
            {
                cob = RigZerlegung.interpoliere(oldmat, cob, enf);
            }
        }

        /* Verbundene Knochen behalten ihren Kopf. */
        if (bone.verbunden)
        {
            // A connected bone gets its head put back where it was before its constraints, so only
            // rotation and scale changes remain.
            RigMathe.setzeOrt(cob, kopfVorher);
        }

        this.rahmen.setzeWeltMat(bone, cob);

        /* originMat um dieselbe Aenderung wie mat nachziehen. */
        Matrix4f nach = new Matrix4f(bone.mat).mul(vorher.invert());

        bone.originMat.set(nach.mul(bone.originMat));
    }

    private boolean anwenden(BOBJArmature knochen, BOBJBone bone, float[] cob, MapType c, float[] eigenRaum)
    {
        String typ = c.getString("typ", "");
        RigZwangBasis.Besitzer b = new RigZwangBasis.Besitzer(this.rahmen, bone, RigTreiber.ordnung(bone));

        // LIMIT_*, MAINTAIN_VOLUME and ARMATURE need no target. PIVOT and ACTION pass on the
        // target even when it is null. Every other type is skipped when its target cannot be
        // resolved.
        switch (typ)
        {
            case "LIMIT_LOCATION": RigZwangGrenze.limitLocation(cob, c);
            break;
            case "LIMIT_ROTATION": RigZwangGrenze.limitRotation(cob, c, b);
            break;
            case "LIMIT_SCALE": RigZwangGrenze.limitScale(cob, c);
            break;
            case "MAINTAIN_VOLUME": RigZwangLage.maintainVolume(cob, c);
            break;
            case "ARMATURE": armatur(knochen, bone, cob, c);
            break;
            case "PIVOT": RigZwangLage.pivot(cob, ziel(knochen, c, bone, eigenRaum, typ), c, b);
            break;
            case "ACTION":
                // ACTION mixes with "AFTER_FULL" by default, and a null action matrix leaves cob
                // unchanged.
                float[] m = RigZwangAction.actionMatrix(ziel(knochen, c, bone, eigenRaum, typ), c, b, 0F);

                if (m != null)
                {
                    RigZwangKopie.copyTransforms(cob, m,
                        RigZwangBasis.text(c, "mix_mode", "mischung", "AFTER_FULL"), false);
                }
            break;
            default:
                // Since a missing target returns before mitZiel, an unknown type is only counted
                // in unbekannt when its target resolves.
                RigZwangBasis.Ziel z = ziel(knochen, c, bone, eigenRaum, typ);

                if (z == null)
                {
                    return false;
                }

                return mitZiel(typ, cob, z, c, b, bone);
        }

        return false;
    }

    /**
     * @return true, wenn der Zwang den COB bereits im Weltraum liefert
     *         (CHILD_OF) und nicht zurueckgewandelt werden soll.
     */
    private boolean mitZiel(String typ, float[] cob, RigZwangBasis.Ziel z, MapType c, RigZwangBasis.Besitzer b, BOBJBone bone)
    {
        switch (typ)
        {
            case "COPY_LOCATION": RigZwangKopie.copyLocation(cob, z, c);
            break;
            case "COPY_ROTATION": RigZwangKopie.copyRotation(cob, z, c, b);
            break;
            case "COPY_SCALE": RigZwangKopie.copyScale(cob, z, c);
            break;
            case "COPY_TRANSFORMS":
                RigZwangKopie.copyTransforms(cob, z.matrix(),
                    RigZwangBasis.text(c, "mix_mode", "mischung", "REPLACE"),
                    RigZwangBasis.flag(c, "remove_target_shear", null, false));
            break;
            case "LIMIT_DISTANCE": RigZwangGrenze.limitDistance(cob, z, c);
            break;
            case "TRACK_TO": RigZwangSpur.trackTo(cob, z, c);
            break;
            case "LOCKED_TRACK": RigZwangSpur.lockedTrack(cob, z, c);
            break;
            case "DAMPED_TRACK": RigZwangSpur.dampedTrack(cob, z, c);
            break;
            case "STRETCH_TO": RigZwangStreck.stretchTo(cob, z, c, bone);
            break;
            case "TRANSFORM": RigZwangTransform.transformation(cob, z, c, b);
            break;
            case "FLOOR": RigZwangLage.floor(cob, z, c);
            break;
            case "CHILD_OF":
                RigZwangLage.childOf(cob, z, c, b);
                return true;
            default:
                /* unbekannte Zwangstypen werden gezaehlt, nicht angewendet */
                this.unbekannt.merge(typ, 1, Integer::sum);
        }

        return false;
    }

    private RigZwangBasis.Ziel ziel(BOBJArmature knochen, MapType c, BOBJBone besitzer, float[] eigenRaum, String typ)
    {
        String name = c.getString("ziel", "");
        boolean objekt = c.getBool("ziel_objekt", false);
        // Without a bone name or a known bone, a target exists only when ziel_objekt is set; that
        // object target has no bone and uses rotation order "XYZ".
        BOBJBone zb = name == null || name.isEmpty() ? null : knochen.bones.get(name);

        if (zb == null && !objekt)
        {
            return null;
        }

        float[] m = RigZiel.zielMatrix(this.rahmen, zb, besitzer, eigenRaum,
            c.getString("raum_z", "WORLD"),
            RigZwangBasis.zahl(c, "head_tail", "kopf_schwanz", 0F),
            RigZwangBasis.flag(c, "use_bbone_shape", null, false),
            "COPY_TRANSFORMS".equals(typ));

        return new RigZwangBasis.Ziel(m, zb, zb == null ? "XYZ" : RigTreiber.ordnung(zb));
    }

    private void armatur(BOBJArmature knochen, BOBJBone bone, float[] cob, MapType c)
    {
        // Without a "ziele" list the constraint changes nothing.
        ListType ziele = c.getList("ziele");

        if (ziele == null)
        {
            return;
        }

        List<BOBJBone> bs = new ArrayList<>(ziele.size());
        float[] gewichte = new float[ziele.size()];

        for (int i = 0; i < ziele.size(); i++)
        {
            MapType t = ziele.getMap(i);

            // Each weight is a driver value, with the stored gewicht as fallback, clamped by the
            // "weight" rule; bone names not found enter the list as null.
            gewichte[i] = RigTreiber.klemme("weight", this.treiber.wert(t.getMap("treiber"), t.getFloat("gewicht", 0F)));
            bs.add(knochen.bones.get(t.getString("bone", "")));
        }

        // An explicit "quaternion" or "huellen" key wins over the property-name alias flag.
        boolean quaternion = c.getBool("quaternion", RigZwangBasis.flag(c, "use_deform_preserve_volume", null, false));
        boolean huellen = c.getBool("huellen", RigZwangBasis.flag(c, "use_bone_envelopes", null, false));
        // The owner head is either the current location from cob or the rest head, boneMat
        // converted to world space.
        float[] eigenKopf = RigZwangBasis.flag(c, "use_current_location", null, false) ? RigMathe.ort(cob) : RigMathe.ort(this.rahmen.zuWelt(bone.boneMat.get(new float[16])));

        RigZwangArmature.armature(cob, bs, gewichte, this.rahmen, quaternion, huellen, eigenKopf);
    }

    /** Kopie der Bone-Constraints eines Knochens. */
    public List<MapType> constraintsVon(String bone)
    {
        // A new list, so callers may change it freely, but the maps in it are the rig's own
        // objects.
        return new ArrayList<>(this.proBone.getOrDefault(bone, List.of()));
    }

    /** Die topologische Reihenfolge (Eltern vor Kindern), Namen. */
    public List<String> reihenfolge()
    {
        // The internal list itself, not a copy.
        return this.reihenfolge;
    }

    /** Schreibt Shape-Key-Werte aus den Treibern, gecacht nach
     * Posen-Signatur. */
    public int shapeKeys(BOBJArmature knochen, braridor.bbs_mod.obj.shapes.ShapeKeys ziel)
    {
        this.treiber.knochen = knochen;
        this.treiber.rahmen = this.rahmen;

        if (ziel == null || this.shapeTreiber.isEmpty())
        {
            return 0;
        }

        // Long.MIN_VALUE marks the uncached path, so with the cache off, and also for an armature
        // signature equal to that value, everything is recomputed and nothing is stored.
        long signatur = ENABLE_SHAPE_CACHE ? knochen.ausgewerteteSignatur() : Long.MIN_VALUE;
        Map<String, Float> fertig = signatur == Long.MIN_VALUE ? null : this.shapeSnapshots.get(signatur);

        if (fertig != null)
        {
            // A cache hit writes the stored values and reports how many there were, without
            // evaluating any driver.
            ziel.shapeKeys.putAll(fertig);
            return fertig.size();
        }

        int n = 0;
        Map<String, Float> berechnet = signatur == Long.MIN_VALUE ? null : new HashMap<>();

        for (Map.Entry<String, MapType> e : this.shapeTreiber.entrySet())
        {
            float wert = this.treiber.wert(e.getValue(), 0F);
            ziel.shapeKeys.put(e.getKey(), wert);

            if (berechnet != null)
            {
                berechnet.put(e.getKey(), wert);
            }

            n++;
        }

        if (berechnet != null)
        {
            this.shapeSnapshots.put(signatur, berechnet);

            // After inserting, more than four entries drop the first key in iteration order, which
            // in this access-ordered map is the least recently used signature.
            if (this.shapeSnapshots.size() > 4)
            {
                Iterator<Long> alt = this.shapeSnapshots.keySet().iterator();
                alt.next();
                alt.remove();
            }
        }

        return n;
    }

    /** true, wenn das Modell eigene Shape-Key-Treiber traegt. */
    public boolean treibtShapeKeys()
    {
        return !this.shapeTreiber.isEmpty();
    }

    /** Pol-Ziel eines Knochens aus den IK-Ketten, oder null. */
    public String polVon(String bone)
    {
        // Null when the rig has no IK chains; otherwise the chains answer, using the shared driver
        // context.
        return this.ketten == null ? null : this.ketten.polVon(bone, this.treiber);
    }
}
