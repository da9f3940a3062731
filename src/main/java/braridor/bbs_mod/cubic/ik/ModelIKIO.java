/*
 * Turns a ModelIKConfig into a MapType: each chain becomes a map of its eleven record fields under
 * snake_case keys, and these maps are collected in a list; the per-bone joint maps go under one
 * map keyed by bone name.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.Map;

import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Stores a {@link ModelIKConfig} as data: a list {@code chains} and a map {@code joints}.
 */
public final class ModelIKIO
{
    private ModelIKIO()
    {}

    /**
     * Keys are written only when there is something to store, so a config with no chains and no
     * joints yields an empty map.
     */
    public static MapType toData(ModelIKConfig config)
    {
        MapType data = new MapType();
        ListType chains = new ListType();

        for (ModelIKConfig.Chain chain : config.chains)
        {
            MapType map = new MapType();

            map.putString("tip", chain.tip());
            map.putString("target", chain.target());
            map.putInt("chain_length", chain.chainLength());
            map.putBool("use_pole", chain.usePole());
            map.putString("pole", chain.pole());
            map.putFloat("pole_angle", chain.poleAngle());
            map.putFloat("tolerance", chain.tolerance());
            map.putFloat("weight", chain.weight());
            map.putBool("enabled", chain.enabled());
            map.putBool("tip_rotation", chain.tipRotation());
            map.putBool("stretch", chain.stretch());
            chains.add(map);
        }

        if (chains.size() > 0)
        {
            data.put("chains", chains);
        }

        if (!config.joints.isEmpty())
        {
            MapType joints = new MapType();

            for (Map.Entry<String, MapType> entry : config.joints.entrySet())
            {
                // The stored value is the result of copy(), not the config's own MapType instance.
                joints.put(entry.getKey(), entry.getValue().copy());
            }

            data.put("joints", joints);
        }

        return data;
    }
}
