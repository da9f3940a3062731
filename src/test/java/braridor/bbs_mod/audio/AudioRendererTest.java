package braridor.bbs_mod.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.audio.wav.WaveWriter;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** An audio clip's wave form and length, read from its file by the editor's audio reader. */
class AudioRendererTest
{
    @Test
    void theWaveFormShowsTheLoudestSampleOfEachTick() throws Exception
    {
        Main.boot();

        /* 400 Hz stereo: 20 frames a tick; half loud on the right in tick 0, silence, full loud on the left in tick 2 */
        byte[] data = new byte[60 * 4];
        data[5 * 4 + 3] = 0x40;
        data[45 * 4 + 1] = (byte) 0x80;
        File file = new File(BBSMod.getAssetsFolder(), "audio/welle.wav");

        file.getParentFile().mkdirs();
        WaveWriter.write(file, new Wave(1, 2, 400, 16, data));

        AudioClip clip = new AudioClip();

        clip.audio.set(Link.assets("audio/welle.wav"));
        clip.duration.set(3);

        List<Float> heights = new ArrayList<>();
        Batcher2D batcher = new Batcher2D(null)
        {
            @Override
            public void box(float x1, float y1, float x2, float y2, int color)
            {
                if (color == 0xffffb300)
                {
                    heights.add(y2 - y1);
                }
            }
        };

        /* columns 0, 1, 2 show ticks 0, 1, 2 */
        AudioRenderer.renderAll(batcher, List.of(clip), 1F, 0, 0, 3, 20, 100, 100);

        assertEquals(List.of(10F, 20F), heights);
        /* the sound's length comes from the same reader: 60 frames at 400 Hz */
        assertEquals(0.15F, BBSModClient.getSounds().get(clip.audio.get(), true).getDuration(), 1e-6F);
    }
}
