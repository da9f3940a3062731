/*
 * Draws the voice-over microphone button of the transport bar as vector strokes and registers its
 * click zone. draw places the button at its width plus 4 units left of the given right edge, for
 * example right 200, width 20 and unit 1 give x 176 and centre 186. The background is painted only
 * while the zone is hovered. The returned left x lets the caller place the next control.
 */
package braridor.bbs_mod.ui.film.audio;

import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;

import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * Vector transport button for audio-take recording.
 */
public final class VoiceoverTransport
{
    private VoiceoverTransport()
    {}

    public static float draw(long vg, NanoFlaeche surface, float right, float y, float width, float height, float unit, UIFilmPanel panel)
    {
        float x = right - width - 4F * unit;
        float cx = x + width / 2F;
        float cy = y + height / 2F;

        if (surface.istHover("tr-voiceover"))
        {
            NanoStifte.widget(vg, x, y, width, height, 4F * unit, 0x3D3D3D, unit);
        }

        /* Microphone body, stand, and base as plain vector strokes. */
        NanoStifte.rahmen(vg, cx - 2F * unit, cy - 6F * unit, 4F * unit, 8F * unit, 2F * unit, 0xE0E0E0);
        NanoStifte.linie(vg, cx - 4F * unit, cy - unit, cx - 4F * unit, cy + 3F * unit, unit, 0xE0E0E0);
        NanoStifte.linie(vg, cx + 4F * unit, cy - unit, cx + 4F * unit, cy + 3F * unit, unit, 0xE0E0E0);
        NanoStifte.linie(vg, cx - 4F * unit, cy + 3F * unit, cx + 4F * unit, cy + 3F * unit, unit, 0xE0E0E0);
        NanoStifte.linie(vg, cx, cy + 3F * unit, cx, cy + 6F * unit, unit, 0xE0E0E0);
        NanoStifte.linie(vg, cx - 3F * unit, cy + 6F * unit, cx + 3F * unit, cy + 6F * unit, unit, 0xE0E0E0);

        // The zone id matches the hover check above, so hover and click share one rectangle; a
        // click opens the recorder for this panel.
        surface.zone("tr-voiceover", x, y, width, height, () -> UIAudioRecorder.open(panel), "Voice-over: choose microphone and record from playhead", "");

        return x;
    }
}
