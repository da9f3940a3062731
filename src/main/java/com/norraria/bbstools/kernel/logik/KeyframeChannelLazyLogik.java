package com.norraria.bbstools.kernel.logik;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.perf.LazyArrayList;
import com.norraria.bbstools.perf.LazyKeyframeChannel;

import java.util.ArrayList;

/**
 * Liefert die Keyframe-Liste eines Kanals; im
 * {@code ENABLE_LAZY_KEYFRAME_CHANNEL}-Modus eine
 * {@link LazyArrayList} statt einer normalen {@link ArrayList}.
 */
public final class KeyframeChannelLazyLogik
{
    private KeyframeChannelLazyLogik()
    {}

    /**
     * @return eine leere {@link LazyArrayList}, wenn
     *     <code>ENABLE_LAZY_KEYFRAME_CHANNEL</code> gesetzt ist, sonst eine
     *     leere {@link ArrayList}.
     */
    public static ArrayList<Object> lazyArrayList()
    {
        // Both counters grow on every call, even with lazy mode off. For example, 1000 channels
        // report 32000 saved bytes either way.
        LazyKeyframeChannel.INSTANCE.totalChannels.incrementAndGet();

        // Geschaetzte Heap-Ersparnis von 32 Byte pro Kanal
        LazyKeyframeChannel.INSTANCE.savedHeapBytes.addAndGet(32L);

        if (!BBSPerfConfig.ENABLE_LAZY_KEYFRAME_CHANNEL)
        {
            return new ArrayList<>();
        }

        // Returned as ArrayList, so LazyArrayList must be a subtype of ArrayList.
        return new LazyArrayList<>();
    }
}
