package com.norraria.bbstools.perf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the lazy keyframe lists: channels built with one and heap bytes saved by not
 * allocating their arrays up front.
 */
public final class LazyKeyframeChannel
{
    public static final LazyKeyframeChannel INSTANCE = new LazyKeyframeChannel();

    public final AtomicLong totalChannels = new AtomicLong();
    public final AtomicLong savedHeapBytes = new AtomicLong();

    private LazyKeyframeChannel()
    {}
}
