package braridor.bbs_mod.utils.keyframes.factories;

/**
 * Art eines Keyframe-Werts: wie zwischen zwei Werten interpoliert wird.
 */
public interface IKeyframeFactory<T>
{
    T interpolate(T a, T b, float x);

    default boolean compare(T a, T b)
    {
        return java.util.Objects.equals(a, b);
    }
}
