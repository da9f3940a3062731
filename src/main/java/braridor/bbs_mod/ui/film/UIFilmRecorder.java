package braridor.bbs_mod.ui.film;

import java.io.IOException;
import java.util.function.Consumer;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.FFMpegUtils;
import braridor.bbs_mod.utils.VideoRecorder;

import org.lwjgl.glfw.GLFW;

/**
 * Exports the open film as a video with the native encoder: plays the film from tick 0 to its
 * end while {@link VideoRecorder} takes the frames of the export texture. Escape cancels. Without
 * ffmpeg on the PATH nothing is recorded.
 */
public class UIFilmRecorder extends UIElement
{
    private final UIFilmPanel panel;

    private Consumer<Boolean> finishedListener;
    private boolean recording;
    private int end;

    public UIFilmRecorder(UIFilmPanel panel)
    {
        this.panel = panel;
    }

    /** Whether the film is being played and recorded. */
    public boolean isRecording()
    {
        return this.recording;
    }

    /** Whether an export is under way: recording, or the export size applied for one about to start. */
    public boolean isExporting()
    {
        return this.recording || BBSRendering.isCustomSize();
    }

    /** Hears the end of every export: true when it was cancelled. */
    public void setFinishedListener(Consumer<Boolean> listener)
    {
        this.finishedListener = listener;
    }

    /**
     * Plays the film from tick 0 for that many ticks, recording the texture's frames into a video
     * of that size.
     */
    public void startRecording(int duration, int textureId, int width, int height)
    {
        if (this.recording || this.panel.getData() == null)
        {
            return;
        }

        if (!FFMpegUtils.checkFFMPEG())
        {
            this.fail("ffmpeg not found: no video encoder to record with");

            return;
        }

        try
        {
            BBSModClient.getVideoRecorder().startRecording(textureId, width, height);
        }
        catch (IOException e)
        {
            this.fail("The video encoder can't be started: " + e.getMessage());

            return;
        }

        this.recording = true;
        this.end = Math.max(1, duration);
        this.panel.setCursor(0);

        if (!this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }
    }

    /** Ends the recording (the video is finished either way) and tells the listener. */
    public void stopRecording(boolean cancelled)
    {
        if (!this.recording)
        {
            return;
        }

        VideoRecorder recorder = BBSModClient.getVideoRecorder();

        this.recording = false;
        recorder.stopRecording();
        BBSRendering.setCustomSize(false);

        if (this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }

        if (!cancelled && recorder.getFile() != null)
        {
            this.notify(IKey.raw("Video saved to " + recorder.getFile().getName()), false);
        }

        if (this.finishedListener != null)
        {
            this.finishedListener.accept(cancelled);
        }
    }

    /** Once per tick: the export ends when the playhead reaches the end. */
    public void update()
    {
        if (this.recording && this.panel.getCursor() >= this.end)
        {
            this.stopRecording(false);
        }
    }

    private void fail(String message)
    {
        BBSRendering.setCustomSize(false);
        this.notify(IKey.raw(message), true);

        if (this.finishedListener != null)
        {
            this.finishedListener.accept(true);
        }
    }

    private void notify(IKey message, boolean error)
    {
        UIContext context = this.panel.getContext();

        if (context == null)
        {
            return;
        }

        if (error)
        {
            context.notifyError(message);
        }
        else
        {
            context.notifySuccess(message);
        }
    }

    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (this.recording && context.isPressed(GLFW.GLFW_KEY_ESCAPE))
        {
            this.stopRecording(true);

            return true;
        }

        return false;
    }

    @Override
    public void render(UIContext context)
    {
        if (this.recording)
        {
            String text = "Recording tick " + this.panel.getCursor() + " / " + this.end + "  (Esc cancels)";
            int w = context.batcher.getFont().getWidth(text) + 8;

            context.batcher.box(this.area.x, this.area.y, this.area.x + w, this.area.y + 14, 0xcc000000);
            context.batcher.text(text, this.area.x + 4, this.area.y + 3, 0xffff5555);
        }

        super.render(context);
    }
}
