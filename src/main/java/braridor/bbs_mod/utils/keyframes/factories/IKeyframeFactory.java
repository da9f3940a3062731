package braridor.bbs_mod.utils.keyframes.factories;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.utils.interps.Interpolation;
import braridor.bbs_mod.utils.keyframes.Keyframe;

/**
 * Art eines Keyframe-Werts: wie zwischen zwei Werten interpoliert, wie er kopiert und gespeichert
 * wird.
 */
public interface IKeyframeFactory<T>
{
    T interpolate(T a, T b, float x);

    /**
     * Ob zwei Werte gleich sind (Keyframes mit gleichen Werten halten den Wert).
     */
    default boolean compare(Object a, Object b)
    {
        return java.util.Objects.equals(a, b);
    }

    /**
     * Wert zwischen {@code a} und {@code b} mit dem Verlauf von {@code a}; {@code preA} und
     * {@code postB} sind die Nachbarn. Ohne eigene Umsetzung linear zwischen {@code a} und {@code b}.
     */
    default T interpolate(Keyframe<T> preA, Keyframe<T> a, Keyframe<T> b, Keyframe<T> postB, Interpolation interpolation, float x)
    {
        return this.interpolate(a.getValue(), b.getValue(), x);
    }

    /**
     * Wert, wenn ein Kanal keinen Keyframe hat.
     */
    default T createEmpty()
    {
        return null;
    }

    /**
     * Unabhaengige Kopie (unveraenderliche Werte geben sich selbst zurueck).
     */
    default T copy(T value)
    {
        return value;
    }

    BaseType toData(T value);

    T fromData(BaseType data);
}
