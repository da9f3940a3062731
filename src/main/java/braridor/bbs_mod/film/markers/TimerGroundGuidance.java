/*
 * Each client tick, this code picks the next ground-routed timer cue endpoint for the film being
 * recorded or edited. It plans a walking route from the player to that marker and publishes the
 * outcome as an immutable Snapshot, which the world and HUD renderers read. register must run
 * before anything is hooked; it adds the tick handler, the level-render callback and the HUD
 * element once. The cue label and color are published as soon as the target changes, while the
 * costlier route planning runs only every tenth counted tick. A missing player, level, film or
 * target, or an export reported by laeuftExport, resets the snapshot to its empty state.
 */
package braridor.bbs_mod.film.markers;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side ground route guidance for timer cues.
 */
public final class TimerGroundGuidance
{
    /**
     * Guards register so repeated calls don't add duplicate listeners.
     */
    private static boolean registered;
    /**
     * Counts ticks that reach the planning check; resetting it to 0 makes the next such tick plan
     * at once, since 1 % 10 == 1.
     */
    private static int ticks;
    /**
     * Last seen level, compared by identity to detect a world switch.
     */
    private static ClientLevel level;
    /**
     * Replaced whole and never changed in place, so a reader sees film, label, color, points and
     * error from one consistent publication.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, "", "", 0, List.of(), "");
    /**
     * Holds the current target as "uuid:end"; a different key forces a fresh snapshot with no
     * points.
     */
    private static String targetKey = "";

    private TimerGroundGuidance()
    {}

    /** Endpoint target selected for route planning. */
    public static record Target(TimerCue cue, boolean end)
    {}

    /** Immutable render/status snapshot shared with the renderer. */
    public static record Snapshot(Film film, String uuid, String label, int color, List<Vec3> points, String error)
    {
        public Snapshot
        {
            // Copies the list so a published snapshot can't change afterwards.
            points = List.copyOf(points);
        }
    }

    public static void register()
    {
        if (registered)
        {
            return;
        }

        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(TimerGroundGuidance::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(TimerGroundRender::submit);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("bbs", "timer_ground_route"), TimerGroundRender::hud);
    }

    public static Snapshot snapshot()
    {
        return snapshot;
    }

    /**
     * Returns an empty string for a cue without a ground route, and a waiting message when the
     * snapshot belongs to another film or cue. Otherwise it returns the label, with
     * "(planning...)" until points arrive, or the error text.
     */
    public static String status(Film film, TimerCue cue)
    {
        if (!cue.groundRoute.get())
        {
            return "";
        }

        if (snapshot.film != film || !snapshot.uuid.equals(cue.uuid.get()))
        {
            return "Ground route: waiting for this cue's next marker";
        }

        return snapshot.error.isEmpty()
            ? "Ground route to " + snapshot.label + (snapshot.points.isEmpty() ? " (planning...)" : "")
            : "ERROR: Ground route: " + snapshot.error;
    }

    /**
     * Picks the END of a running ground-routed cue, or else the earliest upcoming START.
     */
    public static Target target(Film film, int tick)
    {
        return target(film, tick, false);
    }

    /**
     * With performing set, a cue whose start tick equals the current tick already counts as
     * running. Example: for start 100 and end 200, tick 100 gives START at 100 normally but END at
     * 200 when performing; tick 150 gives END; tick 200 or later skips the cue.
     */
    public static Target target(Film film, int tick, boolean performing)
    {
        Target best = null;
        int bestTick = Integer.MAX_VALUE;
        boolean bestEnd = false;

        for (TimerCue cue : film.timerCues.getList())
        {
            if (!cue.enabled.get() || !cue.groundRoute.get() || tick >= cue.endTick.get())
            {
                continue;
            }

            boolean end = tick > cue.startTick.get() || (performing && tick == cue.startTick.get());
            int endpoint = end ? cue.endTick.get() : cue.startTick.get();

            // Any END beats any START; among targets of the same kind the smallest endpoint tick
            // wins, and on a tie the earlier cue in the list stays.
            if ((end && !bestEnd) || (end == bestEnd && endpoint < bestTick))
            {
                best = new Target(cue, end);
                bestTick = endpoint;
                bestEnd = end;
            }
        }

        return best;
    }

    private static void tick(Minecraft minecraft)
    {
        // On a level switch, reset the counter so the new world plans on the next counted tick,
        // and drop the old snapshot.
        if (minecraft.level != level)
        {
            level = minecraft.level;
            ticks = 0;
            clear();
        }

        if (minecraft.player == null || minecraft.level == null || VideoExportSession.laeuftExport())
        {
            clear();
            return;
        }

        Recorder recorder = BBSModClient.getFilms().getRecorder();
        UIDashboard dashboard = BBSModClient.peekDashboard();
        UIFilmPanel panel = dashboard == null ? null : dashboard.getPanel(UIFilmPanel.class);
        // The active recorder takes precedence over the film panel for both film and tick; with
        // neither, film is null and guidance clears.
        Film film = recorder != null ? recorder.film : (panel == null ? null : panel.getData());
        int tick = recorder != null ? recorder.getTick() : (panel == null ? 0 : panel.getCursor());

        if (film == null)
        {
            clear();
            return;
        }

        // Performing means a recorder exists and its countdown has run out.
        Target target = target(film, tick, recorder != null && recorder.countdown <= 0);
        if (target == null)
        {
            clear();
            return;
        }

        String key = target.cue.uuid.get() + ":" + target.end;
        // A new film or target publishes label and color at once with empty points, so the HUD
        // shows "(planning...)" and old points never appear under the new label. The counter is
        // not reset, so planning may be up to ten ticks away.
        if (snapshot.film != film || !targetKey.equals(key))
        {
            targetKey = key;
            TimerCue cue = target.cue;
            String label = cue.label.get() + (target.end ? " END" : " START");
            int color = target.end ? cue.endColor.get() : cue.startColor.get();
            snapshot = new Snapshot(film, cue.uuid.get(), label, color, List.of(), "");
        }

        /* Route planning is rerun only every 10 ticks */
        if (++ticks % 10 != 1)
        {
            return;
        }

        TimerCue cue = target.cue;
        String label = cue.label.get() + (target.end ? " END" : " START");
        int color = target.end ? cue.endColor.get() : cue.startColor.get();
        // A non-empty validation error skips planning and is published in place of points.
        String error = TimerCueActions.error(film, cue);
        List<Vec3> points = List.of();

        if (error.isEmpty())
        {
            Replay replay = TimerCueActions.endpoint(film, cue, target.end);
            // The goal is the endpoint replay's interpolated x, y and z keyframes at the local
            // tick that replay.getTick derives from the film tick.
            int local = replay.getTick(tick);
            Vec3 goal = new Vec3(replay.keyframes.x.interpolate(local).doubleValue(), replay.keyframes.y.interpolate(local).doubleValue(), replay.keyframes.z.interpolate(local).doubleValue());
            TimerGroundPath.Result result = TimerGroundPath.find(minecraft.level, minecraft.player, goal);

            points = result.points();
            error = result.error();
        }

        snapshot = new Snapshot(film, cue.uuid.get(), label, color, points, error);
    }

    private static void clear()
    {
        // Only replaces a non-empty snapshot, so idle ticks don't allocate. targetKey is left as
        // is, but the null film still forces a fresh snapshot once a target reappears.
        if (snapshot.film != null)
        {
            snapshot = new Snapshot(null, "", "", 0, List.of(), "");
        }
    }
}
