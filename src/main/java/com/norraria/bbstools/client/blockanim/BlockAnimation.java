package com.norraria.bbstools.client.blockanim;

import com.norraria.bbstools.clip.BlockAnimationActionClip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state for the block-animation mod. Two sources feed the renderer:
 * <ul>
 *   <li>The manual trigger ({@link #captureAndAnimateRegion}), accumulated as
 *       {@link #activeBlocks}.</li>
 *   <li>{@link BlockAnimationActionClip}s in films. While the film runs the effect
 *       is rendered *in film time* — the clip's start tick is the clock — so it
 *       tracks the film instead of a wall-clock stamp.</li>
 * </ul>
 */
public final class BlockAnimation {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/blockanim");

    /** One animating block. */
    public static final class AnimatedBlock {
        public final BlockState state;
        public final Vec3 startPos;
        public final Vec3 endPos;
        public final float duration;
        /** Wall-clock start, used only by the manual trigger. */
        public final long startTimeNanos;

        /** Film-time elapsed seconds. NaN ⇒ driven by {@link #startTimeNanos}. */
        private float filmSeconds = Float.NaN;

        public AnimatedBlock(BlockState state, Vec3 startPos, Vec3 endPos, float duration, long startTimeNanos) {
            this.state = state;
            this.startPos = startPos;
            this.endPos = endPos;
            this.duration = duration;
            this.startTimeNanos = startTimeNanos;
        }

        public Vec3 currentPos() {
            // Wall-clock seconds since capture, for example 1_500_000_000 ns gives 1.5 s.
            float elapsedS = Float.isNaN(this.filmSeconds)
                    ? (System.nanoTime() - this.startTimeNanos) / 1_000_000_000f
                    : this.filmSeconds;

            // A duration of zero or less snaps straight to endPos. Capping t at 1 holds the block
            // at endPos after it finishes. For example, duration 2 s and elapsed 0.5 s give t =
            // 0.25, a quarter of the offset.
            float t = this.duration <= 0 ? 1f : Math.min(1f, elapsedS / this.duration);
            return new Vec3(
                    this.startPos.x + (this.endPos.x - this.startPos.x) * t,
                    this.startPos.y + (this.endPos.y - this.startPos.y) * t,
                    this.startPos.z + (this.endPos.z - this.startPos.z) * t
            );
        }

        public boolean isFinished() {
            float elapsedS = Float.isNaN(this.filmSeconds)
                    ? (System.nanoTime() - this.startTimeNanos) / 1_000_000_000f
                    : this.filmSeconds;

            // With a duration of zero or less this is true from the first call.
            return elapsedS >= this.duration;
        }
    }

    /** Blocks captured by the manual trigger. */
    private static volatile List<AnimatedBlock> activeBlocks = new ArrayList<>();

    private BlockAnimation() {}

    /**
     * Everything currently animating: the manual trigger plus, when a film is showing,
     * every enabled {@link BlockAnimationActionClip} that has reached its start tick.
     */
    public static List<AnimatedBlock> getActiveBlocks() {
        // Copy, so adding film blocks never changes the manual list.
        List<AnimatedBlock> result = new ArrayList<>(activeBlocks);
        Minecraft client = Minecraft.getInstance();
        braridor.bbs_mod.film.Film shown = null;

        // When the film panel is open, its film is sampled at the editor cursor, with the runner's
        // transition as the fractional tick.
        if (client.gui.screen() instanceof UIScreen && BBSModClient.peekDashboard() != null
            && BBSModClient.peekDashboard().panels.panel instanceof UIFilmPanel filmPanel && filmPanel.getData() != null) {
                Film film = filmPanel.getData();
                shown = film;
                result.addAll(sampleFilm(film, filmPanel.getCursor(), filmPanel.getRunner().getContext().transition));
        }

        for (BaseFilmController controller : BBSModClient.getFilms().getControllers()) {
            Film film = controller.film;
            // The film already sampled from the panel is skipped so its blocks are not added
            // twice. A paused controller adds no partial tick, so its sample stays on the whole
            // tick.
            if (film != shown) {
                result.addAll(sampleFilm(film, controller.getTick(), controller.paused ? 0 : client.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
            }
        }

        return result;
    }

    /** Clear everything. */
    public static void clear() {
        // Replaced rather than emptied, so a list already handed out is left intact. Clearing the
        // cache makes each film clip rescan the world on its next sample.
        activeBlocks = new ArrayList<>();
        filmCaptures.clear();
        LOG.info("Cleared block animation");
    }

    /**
     * Manual trigger: scan the region, remember every non-air block, and start
     * animating each from its current position by {@code offset} over
     * {@code durationSeconds}. The originals are not touched.
     */
    public static int captureAndAnimateRegion(BlockPos minPos, BlockPos maxPos, Vec3 offset, float durationSeconds) {
        Minecraft mc = Minecraft.getInstance();
        // With no world loaded nothing is captured and 0 is reported.
        if (mc == null || mc.level == null) return 0;

        Level world = mc.level;
        long now = System.nanoTime();
        List<AnimatedBlock> captured = new ArrayList<>();

        // Bounds are inclusive and not reordered, so an axis with min above max yields no blocks.
        for (int x = minPos.getX(); x <= maxPos.getX(); x++) {
            for (int y = minPos.getY(); y <= maxPos.getY(); y++) {
                for (int z = minPos.getZ(); z <= maxPos.getZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = world.getBlockState(p);
                    if (s.isAir()) continue;

                    Vec3 start = new Vec3(x, y, z);
                    Vec3 end = start.add(offset);
                    // Every block shares the same start stamp, so the region moves in lockstep.
                    captured.add(new AnimatedBlock(s, start, end, durationSeconds, now));
                }
            }
        }

        // Replaces the previous manual capture instead of adding to it.
        activeBlocks = captured;
        LOG.info("captureAndAnimateRegion: {} blocks, offset={}, duration={}s", captured.size(), offset, durationSeconds);
        return captured.size();
    }

    // ----  films  ----

    /**
     * Cache key for a captured clip, with the fields that decide placement. A change
     * recaptures rather than replaying blocks a region edit has moved.
     */
    private record Configuration(BlockPos min, BlockPos max, Vec3 offset, float seconds) {}

    private record Capture(Configuration configuration, List<AnimatedBlock> blocks) {}

    /**
     * Weak keys let an entry go once the clip is no longer reachable elsewhere.
     */
    private static final Map<BlockAnimationActionClip, Capture> filmCaptures = new WeakHashMap<>();

    /** Captures the clip's region ahead of sampling. */
    public static void prepareClip(BlockAnimationActionClip clip) {
        // Doing the region scan here spares the first sample from doing it.
        capture(clip);
    }

    /** Blocks every clip of {@code film} has reached at film time {@code tick}. */
    public static List<AnimatedBlock> sampleFilm(Film film, int tick, float transition) {
        List<AnimatedBlock> result = new ArrayList<>();

        for (Replay replay : film.replays.getList()) {
            if (!replay.enabled.get()) continue;

            // Replay-local tick plus the fractional transition. Clips whose start tick is still
            // ahead are skipped.
            float time = replay.getTick(tick) + transition;
            for (Clip value : replay.actions.get()) {
                if (!(value instanceof BlockAnimationActionClip clip)) continue;
                if (!clip.enabled.get() || time < clip.tick.get()) continue;

                List<AnimatedBlock> blocks = capture(clip).blocks();
                for (AnimatedBlock block : blocks) {
                    // Film ticks to seconds at 20 per second. For example, time 50 with clip tick
                    // 30 gives 1.0 s.
                    block.filmSeconds = (time - clip.tick.get()) / 20f;
                }

                result.addAll(blocks);
            }
        }

        return result;
    }

    /**
     * Scan the clip's region for its blocks, recaptured only when the region, the
     * offset or the duration change.
     */
    private static Capture capture(BlockAnimationActionClip clip) {
        // Each axis is ordered, so min and max fields may be swapped in the clip.
        Configuration requested = new Configuration(
                new BlockPos(
                        Math.min(clip.minX.get(), clip.maxX.get()),
                        Math.min(clip.minY.get(), clip.maxY.get()),
                        Math.min(clip.minZ.get(), clip.maxZ.get())),
                new BlockPos(
                        Math.max(clip.minX.get(), clip.maxX.get()),
                        Math.max(clip.minY.get(), clip.maxY.get()),
                        Math.max(clip.minZ.get(), clip.maxZ.get())),
                new Vec3(clip.offsetX.get(), clip.offsetY.get(), clip.offsetZ.get()),
                clip.animDuration.get());

        Capture cached = filmCaptures.get(clip);
        // With an unchanged configuration the cached blocks are returned. World edits inside the
        // region show up only after a configuration change or a clear.
        if (cached != null && cached.configuration().equals(requested)) return cached;

        List<AnimatedBlock> blocks = new ArrayList<>();
        // The iterated position may be reused from step to step, so only its coordinates are kept.
        for (BlockPos position : BlockPos.betweenClosed(requested.min(), requested.max())) {
            BlockState state = Minecraft.getInstance().level.getBlockState(position);
            if (state.isAir()) continue;

            Vec3 start = new Vec3(position.getX(), position.getY(), position.getZ());
            // The wall-clock stamp is 0 because these blocks are only handed out by sampleFilm,
            // which sets filmSeconds first.
            blocks.add(new AnimatedBlock(state, start, start.add(requested.offset()), requested.seconds(), 0));
        }

        Capture captured = new Capture(requested, blocks);
        filmCaptures.put(clip, captured);
        return captured;
    }
}
