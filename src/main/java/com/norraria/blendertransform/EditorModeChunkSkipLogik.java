/*
 * Decides whether chunk rendering is skipped, based on EditorModeClient.shouldBypassWorld, and
 * logs the first skip and the first allowed frame once each.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.editormode.EditorModeClient;
import com.norraria.bbstools.editormode.EditorMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EditorModeChunkSkipLogik
{
    private EditorModeChunkSkipLogik()
    {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/editor-mode/chunk-skip");
    /**
     * Each flag silences its message after the first time, so the two log lines appear at most
     * once per run.
     */
    private static boolean loggedFirstSkip = false;
    private static boolean loggedFirstAllow = false;

    public static boolean shouldSkipChunks()
    {
        if (EditorModeClient.shouldBypassWorld())
        {
            if (!loggedFirstSkip)
            {
                loggedFirstSkip = true;
                LOG.info("Chunk-render skip ENGAGED (editor-mode active, BBS export inactive)");
            }

            return true;
        }

        // The allow message is written only while editor mode is active. Outside editor mode,
        // allowing chunks is the ordinary case and is not logged.
        if (!loggedFirstAllow && EditorMode.ACTIVE)
        {
            loggedFirstAllow = true;
            LOG.info("Chunk-render ALLOWED (editor-mode active, BBS export running)");
        }

        return false;
    }
}
