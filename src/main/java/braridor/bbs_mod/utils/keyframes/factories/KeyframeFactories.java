package braridor.bbs_mod.utils.keyframes.factories;

public class KeyframeFactories
{
    public static final IKeyframeFactory<Double> DOUBLE = (a, b, x) -> a + (b - a) * x;
    public static final IKeyframeFactory<Float> FLOAT = (a, b, x) -> a + (b - a) * x;
}
