/*
 * Draws the audio waveforms of the film's camera audio clips over the viewport area. It returns
 * early unless the replay editor is visible, the preview waveform setting is on and at least one
 * audio clip exists. Width, height and mode (combined or per clip) come from the audio waveform
 * settings.
 */
package braridor.bbs_mod.ui.film;

import java.util.List;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.audio.AudioRenderer;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.camera.controller.RunnerCameraController;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Audio waveform rendered OVER the viewport, gated by the audio waveform settings.
 */
public final class ViewportWellenform {
    private ViewportWellenform() {}

    public static void zeichnen(UIFilmPanel panel, List<AudioClip> clips, UIContext context, Area area) {
        /* Wave form */
        if (!panel.replayEditor.isVisible() || !BBSSettings.audioWaveformVisibleInPreview.get())
        {
            return;
        }

        // The caller's list is reused as scratch space: it is emptied and refilled with only the
        // AudioClips found among the camera clips.
        clips.clear();

        for (Clip clip : panel.getData().camera.get())
        {
            if (clip instanceof AudioClip audio)
            {
                clips.add(audio);
            }
        }

        if (clips.isEmpty())
        {
            return;
        }

        RunnerCameraController runner = panel.getRunner();
        // The width is the settings fraction of the area width; with area.w 400 and a fraction of
        // 0.5, w is 200.
        int w = (int) (area.w * BBSSettings.audioWaveformWidth.get());
        int x = area.x(0.5F, w);
        int h = BBSSettings.audioWaveformHeight.get();
        // The context's transition value is added only while the runner is running. When paused,
        // the waveform is positioned on the bare cursor tick.
        float tick = panel.getCursor() + (runner.isRunning() ? context.getTransition() : 0F);

        if (BBSSettings.audioWaveformPreviewCombined.get())
        {
            AudioRenderer.renderPreviewCombined(
                    context.batcher, clips, tick, x, area.y + 10, w, h, context.menu.width, context.menu.height
            );
        }
        else
        {
            AudioRenderer.renderAll(
                    context.batcher, clips, tick, x, area.y + 10, w, h, context.menu.width, context.menu.height
            );
        }
    }
}
