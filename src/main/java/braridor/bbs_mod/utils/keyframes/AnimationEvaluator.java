package braridor.bbs_mod.utils.keyframes;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.settings.values.base.BaseKeyframeFactoryValue;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueGroup;

/**
 * Sucht in einem Wertebaum die Werte, die mit Keyframes animiert werden.
 */
public class AnimationEvaluator
{
    /**
     * Alle Werte unter {@code root} (einschliesslich), die eine Spur haben, in Baumreihenfolge.
     */
    public static List<BaseKeyframeFactoryValue<?>> collectTracked(BaseValue root)
    {
        List<BaseKeyframeFactoryValue<?>> values = new ArrayList<>();

        collect(root, values);

        return values;
    }

    private static void collect(BaseValue value, List<BaseKeyframeFactoryValue<?>> values)
    {
        if (value instanceof BaseKeyframeFactoryValue<?> tracked && tracked.hasTrack())
        {
            values.add(tracked);
        }

        if (value instanceof BaseValueGroup group)
        {
            for (BaseValue child : group.getAll())
            {
                collect(child, values);
            }
        }
    }
}
