/*
 * Adds an optional keyframe track to a single-content value; hasTrack is true only while track is
 * not null.
 */
package braridor.bbs_mod.settings.values.base;

import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Wert, der zusaetzlich eine eigene Keyframe-Spur tragen kann.
 */
public abstract class BaseKeyframeFactoryValue<T> extends BaseValueBasic<T>
{
    protected KeyframeChannel<T> track;

    public BaseKeyframeFactoryValue(String id, T value)
    {
        super(id, value);
    }

    public boolean hasTrack()
    {
        return this.track != null;
    }

    public KeyframeChannel<T> getTrack()
    {
        return this.track;
    }
}
