package braridor.bbs_mod.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.client.BBSRendering;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * The native video encoder: every recorded frame is read back from a GL texture and piped as raw
 * RGBA into an ffmpeg process, which writes an MP4 to {@code <game dir>/movies} at the video frame
 * rate.
 */
public class VideoRecorder
{
    /** Server ticks owed to the recording and server ticks run so far (the world follows the frames). */
    public int serverTicks;
    public int lastServerTicks;

    private Process process;
    private OutputStream stream;
    private File file;
    private int textureId;
    private int width;
    private int height;
    private int counter;
    private ByteBuffer pixels;
    private byte[] frame;

    public boolean isRecording()
    {
        return this.process != null;
    }

    /** The number of frames recorded since the start. */
    public int getCounter()
    {
        return this.counter;
    }

    /** The video being written, or the last one written. */
    public File getFile()
    {
        return this.file;
    }

    /**
     * Starts ffmpeg for a video of that size, reading frames from the texture.
     *
     * @throws IOException when there is no ffmpeg on the PATH or it can't be started
     */
    public void startRecording(int textureId, int width, int height) throws IOException
    {
        if (this.isRecording())
        {
            return;
        }

        File ffmpeg = FFMpegUtils.findFFMPEG();

        if (ffmpeg == null)
        {
            throw new IOException("No video encoder: ffmpeg is not on the PATH");
        }

        File movies = FabricLoader.getInstance().getGameDir().resolve("movies").toFile();

        movies.mkdirs();

        this.file = new File(movies, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".mp4");

        /* GL textures start at the bottom row, so the encoder flips them */
        List<String> command = Arrays.asList(ffmpeg.getAbsolutePath(), "-y", "-f", "rawvideo", "-pix_fmt", "rgba",
            "-s", width + "x" + height, "-r", String.valueOf(BBSRendering.getVideoFrameRate()), "-i", "-",
            "-vf", "vflip", "-c:v", "libx264", "-pix_fmt", "yuv420p", this.file.getAbsolutePath());
        ProcessBuilder builder = new ProcessBuilder(command);

        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(movies, "ffmpeg.log"));

        this.process = builder.start();
        this.stream = this.process.getOutputStream();
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.counter = 0;
        this.serverTicks = 0;
        this.lastServerTicks = 0;
        this.pixels = MemoryUtil.memAlloc(width * height * 4);
        this.frame = new byte[width * height * 4];

        BBSMod.LOGGER.info("Recording a {}x{} video to {}", width, height, this.file);
    }

    /** Reads the texture and hands it to the encoder as the next frame. */
    public void recordFrame()
    {
        if (!this.isRecording())
        {
            return;
        }

        if (this.textureId != 0)
        {
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);

            this.pixels.clear();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.pixels);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);

            this.pixels.get(this.frame);
        }

        try
        {
            this.stream.write(this.frame);
            this.counter += 1;
        }
        catch (IOException e)
        {
            BBSMod.LOGGER.error("The video encoder stopped taking frames", e);
            this.stopRecording();
        }
    }

    /** Ends the video: closes the encoder's input and waits for it to finish the file. */
    public void stopRecording()
    {
        if (!this.isRecording())
        {
            return;
        }

        try
        {
            this.stream.close();
            this.process.waitFor();
        }
        catch (IOException e)
        {
            BBSMod.LOGGER.error("The video encoder could not be closed", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        MemoryUtil.memFree(this.pixels);

        this.process = null;
        this.stream = null;
        this.pixels = null;
        this.frame = null;

        BBSMod.LOGGER.info("Recorded {} frames to {}", this.counter, this.file);
    }
}
