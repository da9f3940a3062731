package braridor.bbs_mod.utils;

import java.io.File;

/**
 * Finds the native video encoder: an {@code ffmpeg} executable in one of the folders of the
 * {@code PATH}.
 */
public class FFMpegUtils
{
    /** The ffmpeg executable on the PATH, or null when there is none. */
    public static File findFFMPEG()
    {
        String path = System.getenv("PATH");

        if (path == null || path.isEmpty())
        {
            return null;
        }

        boolean windows = File.separatorChar == '\\';

        for (String folder : path.split(File.pathSeparator))
        {
            if (folder.isEmpty())
            {
                continue;
            }

            File file = new File(folder, windows ? "ffmpeg.exe" : "ffmpeg");

            if (file.isFile() && file.canExecute())
            {
                return file;
            }
        }

        return null;
    }

    /** Whether an ffmpeg executable is on the PATH. */
    public static boolean checkFFMPEG()
    {
        return findFFMPEG() != null;
    }
}
