/*
 * Polls a rebindable key combo at the end of each client tick and toggles a film recording on the
 * press edge. With no recording running, it starts one on the selected replay at the editor's
 * timeline cursor. With one running, it stops it and applies the recorded keyframes to the loaded
 * film. The shared wasPressed flag links the tick poll with fireFromViewport, so a held key causes
 * only one toggle. Each step logs and returns early when the dashboard, film panel, film data or
 * replay is missing.
 */
package com.norraria.bbstools.client.film;

import com.norraria.bbstools.client.keybinds.BBSToolsKeys;
import com.mojang.blaze3d.platform.InputConstants;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Films;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * F7 "record from cursor" — like {@link RecordFromKeyframesHandler} (F6) but starts the
 * recorder directly at the editor's current timeline position WITHOUT teleporting the player.
 *
 * Polls via {@link com.norraria.bbstools.client.keybinds.BBSToolsKeys#RECORD_FROM_CURSOR}
 * (rebindable in BBS's keybind editor) and calls {@code Films.startRecording}. If a recording
 * is already active, stops it and persists keyframes instead (same toggle behaviour as F6).
 */
public final class RecordFromCursorHandler
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/record-from-cursor");
    /**
     * Combo state seen on the previous tick; while true, no new toggle fires until a tick sees the
     * combo released.
     */
    private static boolean wasPressed = false;

    private RecordFromCursorHandler() {}

    public static void register()
    {
        BBSToolsKeys.touch();
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        LOG.info("Record-from-cursor hotkey registered (default F7 — rebindable in BBS keybind editor).");
    }

    private static void tick()
    {
        try
        {
            Minecraft mcClient = Minecraft.getInstance();
            if (mcClient == null || mcClient.getWindow() == null) return;

            // Example: held states false, true, true, false, true over five ticks fire on the
            // second and fifth ticks only.
            boolean nowPressed = comboCurrentlyHeld(mcClient.getWindow().handle(), BBSToolsKeys.RECORD_FROM_CURSOR);
            if (nowPressed && !wasPressed) fire();
            wasPressed = nowPressed;
        }
        catch (Throwable t)
        {
            // Any throwable is swallowed and logged at debug level, so the listener still runs on
            // later ticks.
            LOG.debug("record-from-cursor tick failed: {}", t.toString());
        }
    }

    private static boolean comboCurrentlyHeld(long handle, KeyCombo combo)
    {
        // A null or empty combo counts as not held, so an unbound hotkey never fires.
        if (combo == null || combo.keys == null || combo.keys.isEmpty()) return false;
        for (Integer k : combo.keys)
        {
            // Every key must be down; a single null or released key makes the whole combo count as
            // not held.
            if (k == null) return false;
            if (!InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), k)) return false;
        }
        return true;
    }

    private static void fire()
    {
        // The tick path fires only while no screen is open, so pressing the combo inside a GUI
        // does not toggle recording.
        if (mc().gui.screen() == null) fireFromViewport();
    }

    public static void fireFromViewport()
    {
        try
        {
            // Marks the press as seen so that, when called from outside the tick poll, the next
            // tick with the key still held does not fire a second toggle.
            wasPressed = true;

            UIDashboard dashboard = BBSModClient.getDashboardIfCreated();
            if (dashboard == null)
            {
                LOG.info("F7 pressed but dashboard is null — no film loaded yet. Open the editor at least once first.");
                return;
            }
            UIFilmPanel panel = dashboard.getPanel(UIFilmPanel.class);
            if (panel == null || panel.getData() == null)
            {
                LOG.info("F7 pressed but no film panel / film loaded. Open a film in the editor at least once first.");
                return;
            }

            Films films = BBSModClient.getFilms();

            Recorder existing = films.getRecorder();
            // An active recorder turns this press into a stop rather than a start.
            if (existing != null)
            {
                // Toggle: second F7 stops and persists.
                Recorder recorder = films.stopRecording();
                // A recorder that never started has no keyframes, so nothing is applied to the
                // film.
                if (recorder == null || recorder.hasNotStarted())
                {
                    LOG.info("Recording stopped before it produced any keyframes — nothing to apply.");
                    return;
                }
                panel.applyRecordedKeyframes(recorder, panel.getData());
                LOG.info("Stopped F7 recording at tick {} and applied keyframes.", recorder.getTick());
                return;
            }

            Replay replay = panel.replayEditor.getReplay();
            if (replay == null)
            {
                LOG.info("F7 pressed but no current replay selected. Select a replay first.");
                return;
            }
            // indexOf gives -1 when the selected replay is absent; startRecording needs the
            // replay's position in this list.
            int index = panel.getData().replays.getList().indexOf(replay);
            if (index < 0)
            {
                LOG.info("F7 pressed but current replay is not in the film's replay list.");
                return;
            }

            int cursor = panel.getCursor();

            // Closes any open screen before recording starts; the tick path already requires none,
            // so this matters only for outside callers.
            if (mc().gui.screen() != null) mc().gui.setScreen(null);

            // No teleport — player stays where they are; recording starts at the timeline cursor.
            films.startRecording(panel.getData(), index, cursor);
            LOG.info("Started F7 recording on replay #{} ('{}') from cursor tick {}.",
                index, safeName(replay), cursor);
        }
        catch (Throwable t)
        {
            LOG.warn("F7 record-from-cursor failed: {}", t.toString(), t);
        }
    }

    private static Minecraft mc() { return Minecraft.getInstance(); }

    private static String safeName(Replay replay)
    {
        // Falls back to "?" so a failing getName cannot break the start log after recording has
        // begun.
        try { return replay.getName(); } catch (Throwable t) { return "?"; }
    }
}
