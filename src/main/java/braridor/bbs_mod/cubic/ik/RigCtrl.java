package braridor.bbs_mod.cubic.ik;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.resources.Link;

/**
 * The control layer of a bone rig (models/{modelId}/rig.json, "ctrls"): a curated
 * list of handles (name, anchor bone, colors, click target, width, layers) which
 * the rig author determines, plus the layers ("lagen") they can be shown in.
 */
public class RigCtrl
{
    /**
     * @param fest  the control is locked.
     * @param lagen layers the control belongs to; it is visible if any of them is on.
     */
    public record Eintrag(String name, String anker, String pick, int farbeN, int farbeA,
        float breite, String schalter, boolean ik, boolean dragRot, boolean fest,
        List<String> lagen, float[][] linien, MapType versteckt, boolean verbunden)
    {
    }

    /** Controls for the given model, null if it has none. */
    public static List<Eintrag> fuer(BOBJArmature armature, String modellId)
    {
        // An empty control list is also reported as null, so callers treat "no controls" like "no
        // rig".
        if (armature == null || modellId == null || modellId.isEmpty())
        {
            return null;
        }

        List<Eintrag> eigen = eigenes(modellId);

        return eigen.isEmpty() ? null : eigen;
    }

    /** Forgets all cached control lists. */
    public static void leeren()
    {
        // Only the control lists are dropped; layer states and layer rows stay until the next
        // parse.
        proModell = null;
        reihenProModell.clear();
    }

    private static Map<String, List<Eintrag>> proModell;

    private static final Map<String, List<Lage>> reihenProModell = new HashMap<>();

    /** Controls of the model (models/{id}/rig.json → ctrls); empty if missing or broken. */
    private static List<Eintrag> eigenes(String modellId)
    {
        if (proModell == null)
        {
            proModell = new HashMap<>();
        }

        // Failures are cached too: a missing or unparsable rig.json stays an empty list until
        // leeren().
        List<Eintrag> liste = proModell.computeIfAbsent(modellId, id ->
        {
            try (InputStream rein = BBSMod.getProvider().getAsset(Link.assets("models/" + id + "/rig.json")))
            {
                List<Eintrag> geparst = parse(new String(rein.readAllBytes(), StandardCharsets.UTF_8));
                reihenProModell.put(id, new ArrayList<>(lagenReihen()));
                return geparst;
            }
            catch (Exception e)
            {
                return Collections.<Eintrag>emptyList();
            }
        });

        List<Lage> reihen = reihenProModell.getOrDefault(modellId, Collections.<Lage>emptyList());
        lagenReihen().clear();
        lagenReihen().addAll(reihen);

        return liste;
    }

    /** Controls for the model form of the given entity (null: no rig). */
    public static List<Eintrag> fuerEntity(IEntity entity)
    {
        if (entity == null || !(entity.getForm() instanceof ModelForm form))
        {
            return null;
        }

        BOBJArmature armature = armatureVon(entity);

        if (armature == null)
        {
            return null;
        }

        // The form's model value doubles as the model id in the rig path.
        return fuer(armature, form.model.get());
    }

    /** Live armature of the entity's model: Entity -> ModelForm ->
     *  ModelFormRenderer -> ModelInstance -> BOBJModel.getArmature(). */
    public static BOBJArmature armatureVon(IEntity entity)
    {
        if (entity == null || !(entity.getForm() instanceof ModelForm form)
            || !(FormUtilsClient.getRenderer(form) instanceof ModelFormRenderer renderer))
        {
            return null;
        }

        ModelInstance instance = renderer.getModel();

        return (instance != null && instance.model instanceof BOBJModel bobj) ? bobj.getArmature() : null;
    }

    /** Active as soon as the entity's model has controls. */
    public static boolean aktivFuer(IEntity entity)
    {
        return fuerEntity(entity) != null;
    }

    /** Whether the control with the given pick bone is locked in the rig. */
    public static boolean gesperrt(List<Eintrag> rig, String pickBone)
    {
        // A null rig counts as empty; the first control with a matching pick decides, and later
        // duplicates are ignored.
        for (Eintrag e : rig == null ? Collections.<Eintrag>emptyList() : rig)
        {
            if (e.pick.equals(pickBone))
            {
                return e.fest;
            }
        }

        return false;
    }

    /** Whether the bone is a locked control in any of the cached rigs. */
    public static boolean gesperrtIrgendwo(String bone)
    {
        // Only rigs already loaded through eigenes are searched; cached empty lists never match.
        if (bone == null || bone.isEmpty() || proModell == null)
        {
            return false;
        }

        for (List<Eintrag> rig : proModell.values())
        {
            if (rig != null && gesperrt(rig, bone))
            {
                return true;
            }
        }

        return false;
    }

    /** Whether dragging the control with the given pick bone rotates it. */
    public static boolean dragRotiert(List<Eintrag> rig, String pickBone)
    {
        for (Eintrag e : rig == null ? Collections.<Eintrag>emptyList() : rig)
        {
            if (e.pick.equals(pickBone))
            {
                return e.dragRot;
            }
        }

        return false;
    }

    /** Shown? Hidden while its "versteckt" driver evaluates to on, otherwise
     *  decided by its layers. */
    public static boolean sichtbar(Eintrag e, BOBJArmature armature)
    {
        // Without a RigMechanik on the armature the driver is ignored and only the layers decide.
        if (e.versteckt != null && armature != null
            && armature.zwang instanceof RigMechanik m)
        {
            // The threshold lies just below 0.5, so a driver value of exactly 0.5 already hides
            // the control.
            if (m.treiber.wert(e.versteckt, 0f) > 0.49999994f)
                return false;
        }
        return sichtbar(e);
    }

    public static boolean sichtbar(Eintrag e)
    {
        // A control without layers is always shown.
        if (e.lagen == null || e.lagen.isEmpty())
        {
            return true;
        }

        for (String lage : e.lagen)
        {
            // A layer that was never registered counts as on.
            if (lagen().getOrDefault(lage, true))
            {
                return true;
            }
        }

        return false;
    }

    /** A layer of the rig: name, row and title. */
    public record Lage(String name, int zeile, String titel) {}

    private static List<Lage> lagenReihen;

    public static List<Lage> lagenReihen()
    {
        if (lagenReihen == null) lagenReihen = new ArrayList<>();
        return lagenReihen;
    }

    private static Map<String, Boolean> lagen;

    public static Map<String, Boolean> lagen()
    {
        // LinkedHashMap keeps layers in the order they were first registered, across all rigs.
        if (lagen == null) lagen = new LinkedHashMap<>();
        return lagen;
    }

    public static void schalteLage(String name, boolean an)
    {
        // Also adds the layer if it was unknown.
        lagen().put(name, an);
    }

    private static List<String> strings(ListType liste)
    {
        List<String> raus = new ArrayList<>();
        // A null list yields an empty list.
        for (int i = 0; liste != null && i < liste.size(); i++)
        {
            raus.add(liste.getString(i));
        }
        return raus;
    }

    private static List<Eintrag> parse(String json)
    {
        List<Eintrag> neu = new ArrayList<>();
        // A root that isn't a map throws here, and eigenes turns that into an empty list.
        MapType wurzel = (MapType) DataToString.fromString(json);
        ListType ctrls = wurzel.getList("ctrls");
        ListType layer = wurzel.getList("lagen");

        // Layers of the rig: name + row + title; known layers keep their state
        lagenReihen().clear();

        // The rows were cleared above, so they describe only the most recently parsed rig, while
        // layer states accumulate across rigs.
        for (int i = 0; layer != null && i < layer.size(); i++)
        {
            MapType l = layer.getMap(i);
            String name = l.getString("name");
            lagen().putIfAbsent(name, l.getBool("an", true));
            // Title falls back to the layer's name
            lagenReihen().add(new Lage(name, l.getInt("zeile", 0),
                l.has("titel") ? l.getString("titel") : name));
        }

        // ctrls, farbe and linien are required: a missing one aborts the whole parse.
        for (int i = 0; i < ctrls.size(); i++)
        {
            MapType c = (MapType) ctrls.get(i);
            MapType farbe = c.getMap("farbe");
            ListType linien = c.getList("linien");
            // Each line keeps its own length, so the array may be ragged.
            float[][] zuege = new float[linien.size()][];

            for (int l = 0; l < linien.size(); l++)
            {
                ListType zug = (ListType) linien.get(l);
                zuege[l] = new float[zug.size()];

                for (int v = 0; v < zug.size(); v++)
                {
                    zuege[l][v] = zug.getFloat(v);
                }
            }

            // Colors are hex digits without a prefix, e.g. "FF8800" is 16746496; eight digits
            // starting at 8 or higher exceed int and abort the parse.
            neu.add(new Eintrag(
                c.getString("name"),
                c.getString("anker"),
                c.getString("pick"),
                Integer.parseInt(farbe.getString("normal"), 16),
                Integer.parseInt(farbe.getString("aktiv"), 16),
                c.getFloat("breite", 1F),
                c.getString("schalter"),
                c.getBool("ik", false),
                c.getBool("dragRot", false),
                c.getBool("fest", false),
                strings(c.getList("lagen")),
                zuege,
                c.has("versteckt") ? c.getMap("versteckt") : null,
                c.getBool("verbunden", false)
            ));
        }

        // Read-only because the same cached list is handed to every caller.
        return Collections.unmodifiableList(neu);
    }
}
