package braridor.bbs_mod.cubic.ik;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.resources.Link;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Loading the mechanics of the rig file: auswertung list, constraint cards, IK
 * joints/groups, channel, property and bbone drivers, ruhekanal, shape drivers
 * and controllers. Per model. Missing rig or {@code auswertung} → {@code null}
 * (rigless).
 */
final class RigDatei
{
    private RigDatei() { }

    /** Cached mechanics per model; a null entry marks a rigless model. */
    private static Map<String, RigMechanik> proModell;

    static void leeren()
    {
        proModell = null;
    }

    /** null ⇒ rigless **/
    static RigMechanik laden(String modellId)
    {
        if (proModell == null)
        {
            proModell = new HashMap<>();
        }

        // containsKey rather than a null check, so a cached rigless result isn't reloaded on every
        // call.
        if (proModell.containsKey(modellId))
        {
            return proModell.get(modellId);
        }

        RigMechanik mechanik = null;

        try (
            InputStream rein = BBSMod.getProvider().getAsset(Link.assets("models/" + modellId + "/rig.json"))
        ) {
            // Any exception here, including one from parse, leaves mechanik null.
            mechanik = parse((MapType) DataToString.fromString(new String(rein.readAllBytes(), StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            /* a missing or broken rig counts as rigless */
        }

        // Null is cached too; the model stays rigless until leeren().
        proModell.put(modellId, mechanik);

        return mechanik;
    }

    private static RigMechanik parse(MapType wurzel)
    {
        ListType ordnung = wurzel.getList("auswertung");
        ListType mechanik = wurzel.getList("mechanik");

        // auswertung must be non-empty; mechanik only has to exist and may be empty.
        if (ordnung == null || ordnung.size() == 0 || mechanik == null)
        {
            return null;  /* no evaluation order → no rig */
        }

        List<String> reihenfolge = new ArrayList<>(ordnung.size());

        for (int i = 0; i < ordnung.size(); i++)
        {
            reihenfolge.add(ordnung.getString(i));
        }

        Map<String, List<MapType>> proBone = new HashMap<>();
        // proBone is handed over empty and filled by the card loop below.
        RigMechanik gebaut = new RigMechanik(reihenfolge, proBone);

        gebaut.rahmen = RigRahmen.lesen(wurzel.getList("G"), wurzel.getList("W"));

        // "REST" selects the rest position, default is "POSE"
        gebaut.ruhelage = "REST".equals(wurzel.getString("pose_position", "POSE"));

        // === bone flags ===
        MapType flags = wurzel.getMap("knochen");

        for (String name : flags == null ? List.<String>of() : flags.keys())
        {
            gebaut.knochenFlags.put(name, flags.getMap(name));
        }

        // === hulls ===
        MapType huellen = wurzel.getMap("huellen");

        for (String name : huellen == null ? List.<String>of() : huellen.keys())
        {
            gebaut.huellen.put(name, huellen.getMap(name));
        }

        // === channel drivers, grouped per bone ===
        listen(wurzel.getList("kanal_treiber"), k -> gebaut.kanalTreiber
            .computeIfAbsent(k.getString("bone"), x -> new ArrayList<>())
            .add(k));

        // === property drivers ===
        listen(wurzel.getList("prop_treiber"), gebaut.propTreiber::add);

        // === BBone drivers ===
        listen(wurzel.getList("bbone_treiber"), gebaut.bboneTreiber::add);

        // === rest channel: location, rotation, scale per bone ===
        MapType kanaele = wurzel.getMap("ruhekanal");

        // Every entry needs ort (3 floats), quat (4) and skala (3); a missing list throws, and the
        // model is then treated as rigless.
        for (String name : kanaele == null ? List.<String>of() : kanaele.keys())
        {
            MapType k = kanaele.getMap(name);
            ListType ort = k.getList("ort");
            ListType quat = k.getList("quat");
            ListType skala = k.getList("skala");

            // Built as T·R·S, so a point is scaled first, then rotated, then moved.
            gebaut.ruhekanal.put(name, new Matrix4f()
                .translate(ort.getFloat(0), ort.getFloat(1), ort.getFloat(2))
                // the file stores the quaternion as wxyz, Quaternionf takes xyzw
                .rotate(new Quaternionf(quat.getFloat(1), quat.getFloat(2), quat.getFloat(3), quat.getFloat(0)))
                .scale(skala.getFloat(0), skala.getFloat(1), skala.getFloat(2)));
        }

        // === constraint cards per bone ===
        // IK cards are left to RigIKKetten; unknown types are only counted.
        for (int i = 0; i < mechanik.size(); i++)
        {
            MapType c = mechanik.getMap(i);
            // A card without typ gets "", which is not in TYPEN and is counted as unknown under
            // "".
            String typ = c.getString("typ", "");

            if (!"IK".equals(typ))
            {
                // IK cards are skipped here but still reach RigIKKetten.lesen through the full
                // mechanik list.
                if (TYPEN.contains(typ))
                {
                    proBone.computeIfAbsent(c.getString("bone"), k -> new ArrayList<>()).add(c);
                }
                else
                {
                    // Counted per type name, e.g. two cards of the same unknown type give 2.
                    gebaut.unbekannt.merge(typ, 1, Integer::sum);
                }
            }
        }

        // === shape drivers per mesh ===
        MapType shapes = wurzel.getMap("shape_treiber");

        for (String name : shapes == null ? List.<String>of() : shapes.keys())
        {
            gebaut.shapeTreiber.put(name, shapes.getMap(name));
        }

        // === IK chains and groups ===
        gebaut.ketten = RigIKKetten.lesen(mechanik, wurzel.getMap("ik_gelenke"), wurzel.getList("ik_gruppen"));

        // === controllers ===
        gebaut.treiber.lade(wurzel.getMap("regler"));

        // Built last, from the whole root map.
        gebaut.incremental = new RigIncrementalPose(wurzel);

        return gebaut;
    }

    private static void listen(ListType l, Consumer<MapType> ziel)
    {
        for (int i = 0; l != null && i < l.size(); i++)
        {
            ziel.accept(l.getMap(i));
        }
    }

    /**
     * "IK" is deliberately absent; IK cards go to RigIKKetten.
     */
    private static final Set<String> TYPEN = Set.of(
        "COPY_LOCATION", "COPY_ROTATION", "COPY_SCALE", "COPY_TRANSFORMS",
        "LIMIT_LOCATION", "LIMIT_ROTATION", "LIMIT_SCALE", "LIMIT_DISTANCE",
        "TRACK_TO", "LOCKED_TRACK", "DAMPED_TRACK", "STRETCH_TO", "CHILD_OF",
        "TRANSFORM", "MAINTAIN_VOLUME", "FLOOR", "PIVOT", "ACTION",
        "ARMATURE"
    );
}
