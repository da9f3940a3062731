package com.norraria.bbstools.client.film;

import com.norraria.bbstools.client.keybinds.BBSToolsKeys;
import com.mojang.blaze3d.platform.InputConstants;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Films;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.film.replays.ReplayKeyframes;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * F6 "record from keyframes" hotkey for the BBS film editor.
 *
 * Polls the BBSToolsKeys.RECORD_FROM_KEYFRAMES KeyCombo each client tick. When pressed (and
 * no GUI is open), it:
 *  1. Finds the current replay (from UIFilmPanel.replayEditor.getReplay()).
 *  2. Interpolates X/Y/Z/YAW/PITCH/HEAD_YAW/BODY_YAW through every keyframe channel at the
 *     current cursor tick and snaps the player to that point.
 *  3. Closes any open screen.
 *  4. Calls {@code Films.startRecording(film, replayIndex, ticks)}.
 *
 * If a recording is already active, pressing F6 stops it and applies the recorded keyframes:
 *  - first F6 → teleport + start recording
 *  - second F6 → stop recording + apply
 */
public final class RecordFromKeyframesHandler
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/record-from-keyframes");

    /** Edge-detect so a held F6 doesn't spam. Reset when the key is released. */
    private static boolean wasPressed = false;

    private RecordFromKeyframesHandler() {}

    public static void register()
    {
        BBSToolsKeys.touch();
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        LOG.info("Record-from-keyframes hotkey registered (default F6 — rebindable in BBS keybind editor).");
    }

    private static void tick()
    {
        try
        {
            Minecraft mcClient = Minecraft.getInstance();
            if (mcClient == null || mcClient.getWindow() == null) return;

            boolean nowPressed = comboCurrentlyHeld(mcClient.getWindow().handle(), BBSToolsKeys.RECORD_FROM_KEYFRAMES);
            if (nowPressed && !wasPressed) fire();
            wasPressed = nowPressed;
        }
        catch (Throwable t)
        {
            // Logged at debug because this runs every tick, and a repeating failure would
            // otherwise flood the log.
            LOG.debug("record-from-keyframes tick failed: {}", t.toString());
        }
    }

    /**
     * Returns true if every key in {@code combo} is currently down according to GLFW. An empty
     * combo returns false so unbound hotkeys never auto-fire.
     */
    private static boolean comboCurrentlyHeld(long handle, KeyCombo combo)
    {
        if (combo == null || combo.keys == null || combo.keys.isEmpty()) return false;
        for (Integer k : combo.keys)
        {
            if (k == null) return false;
            if (!InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), k)) return false;
        }
        return true;
    }

    /**
     * Checks whether the given vanilla bind corresponds to the F6 hotkey while no screen is
     * open. Returns {@code true} when the bind was consumed (the caller should suppress the
     * vanilla update); {@code false} to let it pass through.
     *
     * <p>The recording toggle only fires when {@code wasPressed} is false, so repeated calls
     * while the key is held are consumed without toggling again.
     */
    public static boolean consumeWorldKey(KeyMapping mapping)
    {
        Minecraft mc = Minecraft.getInstance();
        KeyCombo combo = BBSToolsKeys.RECORD_FROM_KEYFRAMES;
        if (mc.gui.screen() != null) return false;        // a screen is open — let it pass through
        // An unbound hotkey never consumes a vanilla bind.
        if (combo.keys.isEmpty()) return false;

        // The combo's main key is matched against the bind; the remaining keys of the
        // combo must all be currently held.
        boolean mappingMatches = mapping.matches(new KeyEvent(combo.getMainKey(), 0, 0));
        if (!mappingMatches) return false;
        for (int i = 1; i < combo.keys.size(); i++)
        {
            if (!InputConstants.isKeyDown(mc.getWindow(), combo.keys.get(i))) return false;
        }

        // Only consume the bind when we're actually going to do something with
        // it. If the film panel isn't up yet (startup, user on main menu), let
        // the vanilla bind pass through.
        UIDashboard idleDash = BBSModClient.getDashboardIfCreated();
        UIFilmPanel idlePanel = idleDash == null ? null : idleDash.getPanel(UIFilmPanel.class);
        if (idlePanel == null || idlePanel.getData() == null) return false;
        // With no recording active, the bind is consumed only if the selected replay is in the
        // film's list. Otherwise fireFromViewport would bail, and the key should reach vanilla.
        // While recording, a press always stops the recording, so it is always consumed.
        if (BBSModClient.getFilms().getRecorder() == null
            && !(idlePanel.getData()).replays.getList().contains(idlePanel.replayEditor.getReplay()))
        {
            return false;
        }

        // Fire only on the first call; later repeats are still consumed.
        if (!wasPressed) fireFromViewport();
        return true;
    }

    private static void fire()
    {
        if (Minecraft.getInstance().gui.screen() != null) return; // a screen is open
        fireFromViewport();
    }

    /**
     * Core F6 logic — public so it can be invoked from outside the tick polling in
     * {@link #tick} as well.
     */
    public static void fireFromViewport()
    {
        try
        {
            Minecraft mcClient = Minecraft.getInstance();
            // Marks the key as handled. While it stays down, later consumeWorldKey calls and the
            // next tick do not toggle a second time.
            wasPressed = true;

            UIDashboard dashboard = BBSModClient.getDashboardIfCreated();
            if (dashboard == null)
            {
                LOG.info("F6 pressed but dashboard is null — open the editor at least once first.");
                return;
            }
            UIFilmPanel panel = dashboard.getPanel(UIFilmPanel.class);
            if (panel == null || panel.getData() == null)
            {
                LOG.info("F6 pressed but no film panel / film loaded.");
                return;
            }

            Films films = BBSModClient.getFilms();

            Recorder existing = films.getRecorder();
            if (existing != null)
            {
                Recorder recorder = films.stopRecording();
                // A recorder that never started has no keyframes, so applying it is skipped.
                if (recorder == null || recorder.hasNotStarted())
                {
                    LOG.info("Recording stopped before any keyframes produced — nothing to apply.");
                    return;
                }
                panel.applyRecordedKeyframes(recorder, panel.getData());
                LOG.info("Stopped F6 recording at tick {} and applied keyframes.", recorder.getTick());
                return;
            }

            Replay replay = panel.replayEditor.getReplay();
            if (replay == null)
            {
                LOG.info("F6 pressed but no current replay selected.");
                return;
            }
            // startRecording takes an index, so the selected replay must be found in this film's
            // list.
            int index = panel.getData().replays.getList().indexOf(replay);
            if (index < 0)
            {
                LOG.info("F6 pressed but current replay is not in the film's replay list.");
                return;
            }

            int cursor = panel.getCursor();

            LocalPlayer player = mcClient.player;
            // The teleport runs before startRecording, so recording begins from the keyframed
            // pose. A null player gives 0 channels, and recording still starts.
            int teleported = teleportPlayerToKeyframes(player, replay.keyframes, cursor);

            // fireFromViewport is public, so a screen may still be open here. It is closed before
            // recording starts.
            if (mcClient.gui.screen() != null)
            {
                mcClient.gui.setScreen(null);
            }

            films.startRecording(panel.getData(), index, cursor);
            LOG.info("Started F6 recording on replay #{} ('{}') from cursor tick {} (teleported {} channels).",
                index, safeName(replay), cursor, teleported);
        }
        catch (Throwable t)
        {
            // Passing t as the last argument makes SLF4J log the stack trace too.
            LOG.warn("F6 record-from-keyframes failed: {}", t.toString(), t);
        }
    }

    /**
     * Snaps the local player's transform to the keyframe interpolations at {@code tick}. Each
     * channel is independent; channels with no keyframes leave the player's existing transform
     * untouched.
     *
     * @return number of channels that contributed to setting the position (0–7).
     */
    private static int teleportPlayerToKeyframes(LocalPlayer player, ReplayKeyframes keyframes, int tick)
    {
        if (player == null || keyframes == null) return 0;

        // Default to the player's current pose so a single missing channel doesn't snap them to 0.
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        float headYaw = player.yHeadRot;
        float bodyYaw = player.yBodyRot;

        int hits = 0;

        // Every channel is sampled before any value is applied. A null result keeps the player's
        // current value for that channel.
        Double xv = safeInterpolate(keyframes.x, tick);
        Double yv = safeInterpolate(keyframes.y, tick);
        Double zv = safeInterpolate(keyframes.z, tick);
        Double yawV = safeInterpolate(keyframes.yaw, tick);
        Double pitchV = safeInterpolate(keyframes.pitch, tick);
        Double headYawV = safeInterpolate(keyframes.headYaw, tick);
        Double bodyYawV = safeInterpolate(keyframes.bodyYaw, tick);

        if (xv != null) { x = xv; hits++; }
        if (yv != null) { y = yv; hits++; }
        if (zv != null) { z = zv; hits++; }
        // Interpolated angles are narrowed from double to float to match the player's rotation
        // fields.
        if (yawV != null) { yaw = yawV.floatValue(); hits++; }
        if (pitchV != null) { pitch = pitchV.floatValue(); hits++; }
        if (headYawV != null) { headYaw = headYawV.floatValue(); hits++; }
        if (bodyYawV != null) { bodyYaw = bodyYawV.floatValue(); hits++; }

        // With no keyframed channel at all, the player is left untouched, not even re-snapped to
        // the same spot.
        if (hits == 0) return 0;

        // snapTo covers only position, yaw and pitch. Head and body yaw are set by hand below.
        player.snapTo(x, y, z, yaw, pitch);
        player.yHeadRot = headYaw;
        player.yBodyRot = bodyYaw;
        // Mirror previous rotations so the next render frame doesn't interpolate from the old
        // rotation across the teleport.
        player.yHeadRotO = headYaw;
        player.yBodyRotO = bodyYaw;
        player.yRotO = yaw;
        player.xRotO = pitch;

        // For example, a replay keyframed only on x, y and z moves the player to that point, keeps
        // every rotation, and returns 3.
        return hits;
    }

    /**
     * Sample a single channel safely. Returns null when the channel is missing, has no
     * keyframes, or interpolation throws.
     */
    private static Double safeInterpolate(KeyframeChannel<Double> channel, int tick)
    {
        try
        {
            // An empty channel returns null instead of being interpolated, so it cannot override
            // the current pose.
            if (channel == null || channel.getKeyframes() == null || channel.getKeyframes().isEmpty()) return null;
            return channel.interpolate(tick);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private static String safeName(Replay replay)
    {
        try { return replay.getName(); } catch (Throwable t) { return "?"; }
    }
}
