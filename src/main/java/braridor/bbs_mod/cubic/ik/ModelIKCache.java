package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Die IK-Config einer Form (siehe {@link ModelIKIO}) gegen die Knochen eines Models aufgeloest:
 * je Kette Ziel, Pol und die Knochen von der Wurzel bis zur Spitze. Pro Model wird das Ergebnis
 * fuer dieselben Daten wiederverwendet.
 */
public final class ModelIKCache
{
    private static final Map<IModel, Eintrag> CACHE = new WeakHashMap<>();

    private ModelIKCache()
    {}

    /** The chains of {@code data} on {@code model}; null without data. */
    public static Compiled getFromData(IModel model, MapType data)
    {
        if (model == null || data == null)
        {
            return null;
        }

        Eintrag eintrag = CACHE.get(model);

        if (eintrag == null || !eintrag.data.equals(data))
        {
            eintrag = new Eintrag(data.copy(), compile(model, data));
            CACHE.put(model, eintrag);
        }

        return eintrag.compiled;
    }

    private static Compiled compile(IModel model, MapType data)
    {
        Map<String, String> eltern = eltern(model);
        List<CompiledChain> chains = new ArrayList<>();
        ListType list = data.getList("chains");

        for (int i = 0; list != null && i < list.size(); i++)
        {
            BaseType element = list.get(i);

            if (!element.isMap())
            {
                continue;
            }

            MapType chain = element.asMap();
            String tip = chain.getString("tip", "");

            // Disabled chains and tips the model lacks are left out.
            if (!chain.getBool("enabled", true) || !eltern.containsKey(tip))
            {
                continue;
            }

            List<String> kette = new ArrayList<>();
            int laenge = chain.getInt("chain_length", 0);

            /* Von der Spitze aufwaerts; Laenge 0 oder weniger reicht bis zur Wurzel */
            for (String bone = tip; bone != null && (laenge <= 0 || kette.size() < laenge); bone = eltern.get(bone))
            {
                kette.add(bone);
            }

            Collections.reverse(kette);

            String pole = chain.getBool("use_pole", false) ? chain.getString("pole", "") : null;

            chains.add(new CompiledChain(chain.getString("target", ""), pole, kette));
        }

        return new Compiled(chains);
    }

    /** Every bone or group of the model with its parent (null for roots). */
    private static Map<String, String> eltern(IModel model)
    {
        Map<String, String> eltern = new HashMap<>();

        for (BOBJBone bone : model.getAllBOBJBones())
        {
            eltern.put(bone.name, bone.parentBone == null ? null : bone.parentBone.name);
        }

        for (ModelGroup group : model.getAllGroups())
        {
            eltern.putIfAbsent(group.id, null);

            for (ModelGroup child : group.children)
            {
                eltern.put(child.id, group.id);
            }
        }

        return eltern;
    }

    private record Eintrag(MapType data, Compiled compiled)
    {}

    public record Compiled(List<CompiledChain> chains)
    {}

    /** @param poleTarget null when the chain uses no pole. */
    public record CompiledChain(String target, String poleTarget, List<String> chainRootToEffector)
    {}
}
