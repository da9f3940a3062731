package braridor.bbs_mod.audio;

/**
 * The game's sound taken along with each recorded video frame. The game's sound output is the
 * host's and hands nothing out here, so a frame takes no sound and the video is written silent.
 */
public class MinecraftSoundCapture
{
    public void captureFrame()
    {}
}
