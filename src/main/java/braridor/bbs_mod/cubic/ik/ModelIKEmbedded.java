package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.bobj.BOBJIKChain;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.forms.ModelForm;

/**
 * Im BOBJ-Model eingebettete IK-Ketten.
 * <p>
 * Die Ketten werden beim Einlesen pro Model als IK-Config-Map registriert;
 * {@link #uebernehmen} haengt sie an die Form, falls diese noch keinen
 * eigenen IK-Config hat.
 */
public final class ModelIKEmbedded
{
    /**
     * Weak keys: an entry goes away once its model is no longer referenced elsewhere, so
     * registering never keeps a model alive.
     */
    private static WeakHashMap<ModelInstance, MapType> REGISTRY;

    private ModelIKEmbedded()
    {}

    private static Map<ModelInstance, MapType> registry()
    {
        if (REGISTRY == null)
        {
            REGISTRY = new WeakHashMap<>();
        }

        return REGISTRY;
    }

    /** Beim Model-Einlesen registrieren; ohne Ketten wird nichts eingetragen. */
    public static void register(ModelInstance model, List<BOBJIKChain> chains)
    {
        // A null or empty chain list yields null, so nothing is put and any earlier entry for the
        // model stays.
        MapType map = toMap(chains);

        if (model != null && map != null)
        {
            registry().put(model, map);
        }
    }

    /** Ketten als IK-Config-Map; {@code null} wenn keine. */
    public static MapType toMap(List<BOBJIKChain> chains)
    {
        if (chains == null || chains.isEmpty())
        {
            return null;
        }

        List<ModelIKConfig.Chain> own = new ArrayList<>(chains.size());

        for (BOBJIKChain chain : chains)
        {
            // A pole is used only when the pole target name is non-empty.
            own.add(new ModelIKConfig.Chain(
                chain.tip(), chain.target(), chain.chainLength(),
                !chain.poleTarget().isEmpty(), chain.poleTarget(), chain.poleAngle(),
                0.05F, chain.weight(), true,
                chain.tipRotation(), chain.stretch()
            ));
        }

        MapType map = ModelIKIO.toData(new ModelIKConfig(own, Map.of()));

        // An empty map is reported as null, so callers only test for null.
        return map.isEmpty() ? null : map;
    }

    /**
     * Model-eigene IK an die Form haengen ({@code form.ik.set(..., 2)}), falls
     * die Einstellung aktiv ist und die Form noch keinen eigenen IK-Config hat.
     */
    public static void uebernehmen(ModelForm form, ModelInstance model)
    {
        MapType embedded = model == null ? null : registry().get(model);

        if (form == null || embedded == null)
        {
            return;
        }

        if (BBSSettings.modelEmbeddedIk == null || !BBSSettings.modelEmbeddedIk.get())
        {
            return;
        }

        // Der User-Override gewinnt
        if (form.ik.get() != null)
        {
            return;
        }

        // A copy, so edits on the form never change the registered map that every form with this
        // model receives.
        form.ik.set(embedded.copy(), 2);
    }
}
