package braridor.bbs_mod.cubic.ik;

import java.util.List;
import java.util.Map;

import braridor.bbs_mod.data.types.MapType;

/**
 * The IK set-up of a model: its chains, and per bone the joint settings of the solver.
 */
public class ModelIKConfig
{
    public final List<Chain> chains;
    public final Map<String, MapType> joints;

    public ModelIKConfig(List<Chain> chains, Map<String, MapType> joints)
    {
        this.chains = chains;
        this.joints = joints;
    }

    /**
     * A chain of {@code chainLength} bones ending at {@code tip} that reaches for the bone
     * {@code target}, optionally bent toward the bone {@code pole} (turned by {@code poleAngle}).
     */
    public record Chain(String tip, String target, int chainLength, boolean usePole, String pole, float poleAngle,
        float tolerance, float weight, boolean enabled, boolean tipRotation, boolean stretch)
    {}
}
