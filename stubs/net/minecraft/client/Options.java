// Stand-in for the game's options (host; not rebuilt).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Options
{
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    /** 0 means automatic. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** Reads {@code options.txt} in the game directory as the game does ("key:value" lines); here only {@code guiScale}. */
    public Options(Minecraft minecraft, File gameDirectory)
    {
        File file = new File(gameDirectory, "options.txt");

        if (!file.exists())
        {
            return;
        }

        try
        {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                int colon = line.indexOf(':');

                if (colon > 0 && line.substring(0, colon).equals("guiScale"))
                {
                    try
                    {
                        this.guiScale.set(Integer.parseInt(line.substring(colon + 1).trim()));
                    }
                    catch (NumberFormatException e)
                    {
                        /* the game skips a value it can't read */
                    }
                }
            }
        }
        catch (IOException e)
        {
            // A file that cannot be read throws here, unlike the game, which logs the failure and
            // keeps its default options.
            throw new UncheckedIOException(e);
        }
    }

    public OptionInstance<Integer> fov()
    {
        return this.fov;
    }

    public OptionInstance<Integer> guiScale()
    {
        return this.guiScale;
    }

    public OptionInstance<Double> fovEffectScale()
    {
        return this.fovEffectScale;
    }

    public OptionInstance<Double> gamma()
    {
        return this.gamma;
    }

    public CameraType getCameraType()
    {
        return this.cameraType;
    }

    public void setCameraType(CameraType cameraType)
    {
        this.cameraType = cameraType;
    }
}
