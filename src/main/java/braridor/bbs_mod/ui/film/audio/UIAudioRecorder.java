/*
 * Records a voice-over from a picked capture device and saves it as a take at the playhead. The
 * static open method checks for a UI context, an open film and at least one input from findInputs
 * before it shows the overlay. The Record button switches between startRecording and
 * stopRecording(true). Start opens the line and starts a daemon thread that copies bytes from the
 * line into a shared buffer, locking on that buffer, until the line closes. Stop clears the line,
 * waits for the reader and pauses any playback it started; on save it wraps the bytes in a Wave
 * and hands them to VoiceoverTake.save.
 */
package braridor.bbs_mod.ui.film.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import braridor.bbs_mod.audio.Wave;
import braridor.bbs_mod.camera.clips.misc.AudioClientClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.input.list.UIStringList;
import braridor.bbs_mod.ui.framework.elements.input.text.UITextbox;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;

/**
 * The voice-over recorder: pick a microphone, name the take, then Record starts recording from
 * the playhead (the film plays along) and Stop saves the take as a WAV with its audio clip
 * ({@link VoiceoverTake}). A new take of the same film disables the clips of the one before.
 * Without an input device it says so and records nothing.
 */
public class UIAudioRecorder extends UIOverlayPanel
{
    /** 16-bit signed mono PCM at 44.1 kHz, little endian. */
    public static final AudioFormat FORMAT = new AudioFormat(44100F, 16, 1, true, false);

    /** The last take saved, and the film it was saved in. */
    private static AudioClientClip previousTake;
    /**
     * The film is compared by identity when a take is saved, so a take counts as previous only if
     * it was saved in the same Film object. Both fields are static, so they outlive the overlay.
     */
    private static Film previousFilm;

    public final UIStringList devices;
    public final UITextbox name;
    public final UIButton record;
    public final UILabel status;

    private final UIFilmPanel panel;
    /**
     * These run parallel to the device list: entry i in devices is the name of mixers.get(i),
     * because the constructor adds them in the same order.
     */
    private final List<Mixer.Info> mixers;

    /**
     * This is non-null exactly while recording; isRecording reads it.
     */
    private TargetDataLine line;
    private Thread reader;
    private ByteArrayOutputStream samples;
    private Film film;
    private int tick;
    /**
     * Stopping pauses playback only when this recorder started it.
     */
    private boolean startedPlayback;

    /** Opens the recorder over the film panel; tells the user when there is no film or no microphone. */
    public static void open(UIFilmPanel panel)
    {
        // A null panel gives a null context, and the method then returns without telling the user
        // anything.
        UIContext context = panel == null ? null : panel.getContext();

        if (context == null)
        {
            return;
        }

        if (panel.getData() == null)
        {
            context.notifyError(IKey.raw("No film is open"));

            return;
        }

        List<Mixer.Info> mixers = findInputs();

        if (mixers.isEmpty())
        {
            context.notifyError(IKey.raw("No microphone found: nothing can be recorded"));

            return;
        }

        UIOverlay.addOverlay(context, new UIAudioRecorder(panel, mixers), 260, 200);
    }

    /** The sound devices that can record in {@link #FORMAT}. */
    public static List<Mixer.Info> findInputs()
    {
        List<Mixer.Info> inputs = new ArrayList<>();
        // This asks each mixer for a capture line in FORMAT, the same request startRecording
        // makes.
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);

        try
        {
            for (Mixer.Info mixer : AudioSystem.getMixerInfo())
            {
                if (AudioSystem.getMixer(mixer).isLineSupported(info))
                {
                    inputs.add(mixer);
                }
            }
        }
        catch (Exception | LinkageError e)
        {
            /* No sound system: no inputs */
        }

        return inputs;
    }

    private UIAudioRecorder(UIFilmPanel panel, List<Mixer.Info> mixers)
    {
        super(IKey.raw("Voice-over"));

        this.panel = panel;
        this.mixers = mixers;

        this.devices = new UIStringList(null);
        this.devices.background();

        for (Mixer.Info mixer : mixers)
        {
            this.devices.add(mixer.getName());
        }

        // Coming from open, the list is never empty, so index 0 is a real device.
        this.devices.setIndex(0);

        // The text box's callback does nothing; the take's name is read with getText only when the
        // take is saved.
        this.name = new UITextbox(100, (text) -> {});
        this.name.placeholder(IKey.raw("Take name"));
        this.record = new UIButton(IKey.raw("Record"), (b) -> this.toggleRecording());
        this.status = new UILabel(IKey.raw("From tick " + panel.getCursor()));

        this.devices.relative(this.content).x(6).y(6).w(1F, -12).h(1F, -64);
        this.name.relative(this.content).x(6).y(1F, -54).w(1F, -12).h(20);
        this.record.relative(this.content).x(6).y(1F, -28).w(70).h(20);
        this.status.relative(this.content).x(82).y(1F, -24).w(1F, -88).h(12);

        this.content.add(this.devices, this.name, this.record, this.status);
    }

    public boolean isRecording()
    {
        return this.line != null;
    }

    private void toggleRecording()
    {
        if (this.isRecording())
        {
            this.stopRecording(true);
        }
        else
        {
            this.startRecording();
        }
    }

    /** Opens the picked microphone and starts recording (and the film playing) at the playhead. */
    private void startRecording()
    {
        int index = this.devices.getIndex();
        Film film = this.panel.getData();

        // A negative or stale index counts as no microphone picked.
        if (film == null || index < 0 || index >= this.mixers.size())
        {
            this.error(film == null ? "No film is open" : "Pick a microphone");

            return;
        }

        try
        {
            // If the mixer can't give this line, getLine throws IllegalArgumentException, which
            // the catch below reports.
            TargetDataLine line = (TargetDataLine) AudioSystem.getMixer(this.mixers.get(index)).getLine(new DataLine.Info(TargetDataLine.class, FORMAT));

            line.open(FORMAT);
            line.start();

            // The field is set only after open and start succeed, so after a failure isRecording
            // stays false.
            this.line = line;
        }
        catch (LineUnavailableException | IllegalArgumentException | SecurityException e)
        {
            this.error("The microphone can't be opened: " + e.getMessage());

            return;
        }

        this.film = film;
        // The take is placed at the tick the playhead was on when recording began.
        this.tick = this.panel.getCursor();
        this.samples = new ByteArrayOutputStream();
        this.reader = new Thread(this::read, "Voice-over recorder");
        this.reader.setDaemon(true);
        this.reader.start();

        this.startedPlayback = !this.panel.isRunning();

        if (this.startedPlayback)
        {
            this.panel.togglePlayback();
        }

        this.record.label = IKey.raw("Stop");
        this.status.label = IKey.raw("Recording from tick " + this.tick);
    }

    private void read()
    {
        // The fields are copied into locals because stopRecording sets this.line to null. The loop
        // keeps its own reference and ends once close makes isOpen false.
        TargetDataLine line = this.line;
        ByteArrayOutputStream samples = this.samples;
        byte[] buffer = new byte[4096];

        while (line != null && line.isOpen())
        {
            int read = line.read(buffer, 0, buffer.length);

            // A read of zero bytes while the line is still active is retried; once the line is
            // stopped, the thread ends.
            if (read <= 0)
            {
                if (!line.isActive())
                {
                    break;
                }

                continue;
            }

            // stopRecording reads the same buffer on another thread, so writes hold its lock.
            synchronized (samples)
            {
                samples.write(buffer, 0, read);
            }
        }
    }

    /** Stops recording (and the playback it started); the take is saved when save is set. */
    private void stopRecording(boolean save)
    {
        TargetDataLine line = this.line;

        if (line == null)
        {
            return;
        }

        // The field is cleared before stop and close, so isRecording turns false at once and a
        // second call returns early.
        this.line = null;
        line.stop();
        line.close();

        try
        {
            // This waits at most one second for the reader to finish its last write.
            this.reader.join(1000);
        }
        catch (InterruptedException e)
        {
            // This puts the interrupt flag back for the caller.
            Thread.currentThread().interrupt();
        }

        if (this.startedPlayback && this.panel.isRunning())
        {
            this.panel.togglePlayback();
        }

        this.record.label = IKey.raw("Record");
        this.status.label = IKey.raw("From tick " + this.panel.getCursor());

        if (!save)
        {
            return;
        }

        byte[] data;

        // The lock is still needed, because the reader may outlive the one-second join and keep
        // writing.
        synchronized (this.samples)
        {
            data = this.samples.toByteArray();
        }

        // FORMAT gives 1 channel, 44100 Hz and 16 bits. For example, a 10-second take is 44100 × 2
        // × 10 = 882000 bytes.
        Wave wave = new Wave(1, FORMAT.getChannels(), (int) FORMAT.getSampleRate(), FORMAT.getSampleSizeInBits(), data);
        AudioClientClip previous = previousFilm == this.film ? previousTake : null;

        try
        {
            AudioClientClip clip = VoiceoverTake.save(this.panel, this.film, this.tick, this.name.getText(), previous, wave);

            // The previous take is updated only after a successful save; if save throws
            // IOException, the older take stays the previous one.
            previousTake = clip;
            previousFilm = this.film;
            this.status.label = IKey.raw("Saved " + clip.title.get());

            UIContext context = this.getContext();

            if (context != null)
            {
                context.notifySuccess(IKey.raw("Voice-over saved at tick " + this.tick));
            }
        }
        catch (IOException e)
        {
            this.error("The take was not saved: " + e.getMessage());
        }
    }

    private void error(String message)
    {
        UIContext context = this.getContext();

        // The status label shows the message even when there is no context for a notification.
        this.status.label = IKey.raw(message);

        if (context != null)
        {
            context.notifyError(IKey.raw(message));
        }
    }

    /** Closing the recorder while it records drops the take. */
    @Override
    public void close()
    {
        // If nothing is recording, this does nothing; otherwise the recorded bytes are dropped
        // unsaved.
        this.stopRecording(false);

        super.close();
    }
}
