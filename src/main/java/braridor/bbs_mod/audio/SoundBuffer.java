package braridor.bbs_mod.audio;

import braridor.bbs_mod.resources.Link;

/**
 * A loaded sound asset: its link and how long it plays.
 */
public class SoundBuffer
{
    private final Link link;
    private final float duration;

    public SoundBuffer(Link link, float duration)
    {
        this.link = link;
        this.duration = duration;
    }

    public Link getLink()
    {
        return this.link;
    }

    /** Length in seconds. */
    public float getDuration()
    {
        return this.duration;
    }
}
