package braridor.bbs_mod.camera.clips.misc;

import braridor.bbs_mod.utils.clips.Clip;

/**
 * Audio-Clip der Client-Seite: dieselben Werte wie {@link AudioClip}; der Client registriert ihn
 * unter derselben Art, damit Tonaufnahmen und Wiedergabe ihn erkennen.
 */
public class AudioClientClip extends AudioClip
{
    @Override
    protected Clip create()
    {
        return new AudioClientClip();
    }
}
