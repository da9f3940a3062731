// Stand-in for the world-recording mod's entry class (optional mod; not rebuilt): start and stop keep the recording state; nothing is recorded and no file is written.
package com.moulberry.flashback;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

public class Flashback
{
    private static LocalDateTime recordingSince;

    public static void startRecordingReplay()
    {
        if (recordingSince == null)
        {
            recordingSince = LocalDateTime.now();
        }
    }

    /** Ends the recording and names the file the mod would write it to (on standard output, as the host's messages). */
    public static void finishRecordingReplay()
    {
        if (recordingSince == null)
        {
            return;
        }

        Path file = FabricLoader.getInstance().getGameDir().resolve("flashback/replays")
            .resolve(recordingSince.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".zip");

        recordingSince = null;
        System.out.println("[flashback] Recording finished; the mod would write " + file + " (the stand-in writes nothing)");
    }

    public static boolean isRecording()
    {
        return recordingSince != null;
    }
}
