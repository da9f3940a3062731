package braridor.bbs_mod.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Lesen von Text aus Dateien und Datenstroemen (UTF-8).
 */
public class IOUtils
{
    /**
     * Liest den Strom bis zum Ende; schliessen muss ihn der Aufrufer.
     */
    public static String readText(InputStream stream) throws IOException
    {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String readText(File file) throws IOException
    {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }
}
