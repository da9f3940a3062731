package com.norraria.bbstools.client.blockspawn;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-game client-side block-animation event, driven by
 * {@link BlockSpawnAnimCommand} — NOT by a film action clip (the
 * {@code com.norraria.bbstools.client.blockanim} package owns the film-driven
 * variant via {@code BlockAnimationActionClip}). Both render pipelines hook into
 * {@link LevelRenderEvents#COLLECT_SUBMITS}. Block geometry is submitted through
 * {@link ModelBlockRenderer#tesselateBlock} against
 * the live {@link ClientLevel}, with
 * {@link RenderTypes#translucentMovingBlock()}.
 *
 * <p>One region animation at a time. Triggering a new one instantly overwrites
 * the old one (no queueing).</p>
 *
 * <p>Animation is wall-clock based (System.nanoTime) rather than tick-based to
 * keep timing smooth at any FPS. Per-block offset:</p>
 *
 * <pre>
 *   offsetY = (1 - easeOutCubic(t)) * DROP_HEIGHT
 *   where t = clamp((elapsedTicks - staggerTicks) / durationTicks, 0, 1)
 *   and elapsedTicks = (now - startNanos) / 50_000_000.0   // ns → ticks (20 TPS)
 *   and staggerTicks = floor(distanceFromCenter * 0.75)
 *   and DROP_HEIGHT = 10.0
 * </pre>
 */
public final class BlockSpawnAnimEffect
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/blockspawn");

    /** Blocks fall from this many block-heights above their final resting position. */
    private static final double DROP_HEIGHT = 10.0;

    /** Per-block start delay per block of distance from the animation center, in ticks. */
    private static final double STAGGER_TICKS_PER_BLOCK = 1.5;

    /** Blocks farther than this (squared) distance from the *camera* are skipped
     * during render. */
    private static final double MAX_RENDER_DISTANCE_SQ = 96.0 * 96.0;

    /** Hard cap on blocks queued per trigger. Beyond this the animation is
     * truncated cleanly. */
    private static final int MAX_BLOCKS = 20_000;

    /** One per-block entry. {@code delayTicks} = distance-from-center offset so
     * the animation ripples outward from the centre instead of dropping in
     * lockstep. */
    private static final class Entry
    {
        final BlockPos pos;
        final BlockState state;
        final int delayTicks;
        final int durationTicks;

        Entry(BlockPos pos, BlockState state, int delayTicks, int durationTicks)
        {
            this.pos = pos;
            this.state = state;
            this.delayTicks = delayTicks;
            this.durationTicks = durationTicks;
        }
    }

    /** Currently-running animation buffer, or null when idle. Replaced wholesale
     * on each {@link #trigger}, and per-block on each
     * {@link #triggerSingle}. The live list is never mutated mid-render; every
     * change publishes a fresh copy through the volatile field. */
    private static volatile List<Entry> activeAnim = null;

    /** Wall-clock birth stamp of the active animation (nanoTime-based). */
    private static volatile long animStartNanos = 0L;

    /** Snapshot of the trigger's {@code durationTicks}. */
    private static volatile int animDurationTicks;

    /** Maximum delay across the active buffer's {@link Entry#delayTicks}. Used by
     * {@link #triggerSingle} to decide whether the previous animation has
     * already finished (so the new block should start a fresh buffer instead
     * of appending to a dead one) and by the cleanup threshold. */
    private static volatile int animMaxDelayTicks = 0;

    private BlockSpawnAnimEffect() {}

    /** Register the per-frame render hook. */
    public static void register()
    {
        LevelRenderEvents.COLLECT_SUBMITS.register(BlockSpawnAnimEffect::onRender);
        LOG.info("BlockSpawnAnimEffect registered — render hook armed");
    }

    /** Begin a new animation spanning the AABB from {@code min} to {@code max}
     * inclusive. Replaces any animation already running. */
    public static void trigger(BlockPos min, BlockPos max, int durationTicks)
    {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel world = mc.level;
        if (world == null)
        {
            LOG.warn("trigger() called with no client world — ignoring");
            return;
        }

        // Corners may be given in any order.
        final int x0 = Math.min(min.getX(), max.getX());
        final int y0 = Math.min(min.getY(), max.getY());
        final int z0 = Math.min(min.getZ(), max.getZ());
        final int x1 = Math.max(min.getX(), max.getX());
        final int y1 = Math.max(min.getY(), max.getY());
        final int z1 = Math.max(min.getZ(), max.getZ());

        // Centre for the per-block stagger radius. Animation ripples outward
        // from this point instead of landing in lockstep.
        final double cx = (x0 + x1) * 0.5;
        final double cy = (y0 + y1) * 0.5;
        final double cz = (z0 + z1) * 0.5;

        final List<Entry> collected = new ArrayList<>();
        int scanned = 0;
        int truncated = 0;
        int maxDelay = 0;

        // This order, y then z then x, decides which blocks survive the cap.
        for (int y = y0; y <= y1; y++)
        {
            for (int z = z0; z <= z1; z++)
            {
                for (int x = x0; x <= x1; x++)
                {
                    scanned++;
                    final BlockPos pos = new BlockPos(x, y, z);
                    final BlockState state = world.getBlockState(pos);
                    if (state.isAir()) continue;

                    final double dx = x + 0.5 - cx;
                    final double dy = y + 0.5 - cy;
                    final double dz = z + 0.5 - cz;
                    final double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    // Delay is 0.75 tick per block of distance, floored. For example, distance 4.0
                    // gives 3 ticks and distance 6.9 gives 5 ticks.
                    final int delay = (int) Math.floor(dist * 0.75);
                    if (delay > maxDelay) maxDelay = delay;

                    collected.add(new Entry(pos, state, delay, Math.max(1, durationTicks)));
                    // Reaching the cap sets the flag, which breaks all three loops.
                    if (collected.size() >= MAX_BLOCKS)
                    {
                        truncated = 1;
                        break;
                    }
                }
                if (truncated != 0) break;
            }
            if (truncated != 0) break;
        }

        // Keeps the render divisor at 1 or more.
        final int clampedDuration = Math.max(1, durationTicks);

        // Update the 3 volatile snapshot fields BEFORE the buffer swap so the
        // render hook can never see the new buffer with the old (start, duration)
        // tuple and compute a wonky mid-frame progress.
        animStartNanos = System.nanoTime();
        animDurationTicks = clampedDuration;
        animMaxDelayTicks = maxDelay;
        activeAnim = collected;

        LOG.info("trigger min={} max={} duration={}t blocks={} (scanned={}, truncated={}) maxDelay={}t",
            min, max, clampedDuration, collected.size(), scanned, truncated, maxDelay);
    }

    /** Clear the running animation. Blocks in the world are untouched —
     * only the renderer's copy of them is dropped. */
    public static void clear()
    {
        activeAnim = null;
    }

    /**
     * Queue a single-block animation into the same render buffer that holds a
     * region animation. For the single-block case the delay is the number of
     * ticks the live animation has already run, instead of a precomputed
     * distance-from-center offset.
     *
     * If the previous animation has already played out
     * ({@code elapsed >= animMaxDelayTicks + animDurationTicks}) the buffer
     * is replaced with a fresh single-entry list. Otherwise the new entry
     * is appended to the live buffer so it joins the existing animation.
     *
     * Null and air states are ignored.
     */
    public static void triggerSingle(BlockPos pos, BlockState state, int durationTicks)
    {
        if (state == null || state.isAir()) return;

        final int clampedDuration = Math.max(1, durationTicks);
        final List<Entry> existing = activeAnim;
        final long now = System.nanoTime();

        // Has the live animation already finished? If so, discard it; we're
        // starting a fresh single-entry buffer rather than appending to a
        // dead one.
        boolean reuse = existing != null;
        if (reuse)
        {
            // 50_000_000 ns per tick at 20 TPS.
            final double existingElapsed = (now - animStartNanos) / 50_000_000.0;
            final double existingSpan    = (double) animMaxDelayTicks + (double) animDurationTicks;
            if (existingElapsed >= existingSpan) reuse = false;
        }

        if (!reuse)
        {
            final List<Entry> fresh = new ArrayList<>(1);
            fresh.add(new Entry(pos, state, 0, clampedDuration));
            // A fresh buffer restarts the clock, so its single entry starts now with delay 0.
            animStartNanos    = now;
            animDurationTicks = clampedDuration;
            animMaxDelayTicks = 0;
            activeAnim        = fresh;
            return;
        }

        // --- APPEND MODE: append the new block to the existing live buffer. ---

        // Live elapsed → snap to int ticks → that becomes the new entry's delay,
        // so the entry starts its descent right now.
        final double elapsedTicks = (now - animStartNanos) / 50_000_000.0;
        // Flooring makes the entry start up to just under one tick into its fall. For example, 7.4
        // elapsed ticks give delay 7, and the block starts 0.4 tick in.
        final int delay = (int) Math.floor(elapsedTicks);

        // Bump the snapshot fields BEFORE the buffer swap so the render hook
        // never sees the new entry without a duration window long enough to
        // cover it.
        if (clampedDuration > animDurationTicks) animDurationTicks = clampedDuration;
        if (delay            > animMaxDelayTicks) animMaxDelayTicks = delay;

        // Copy-on-write, because the renderer may still be iterating the old list.
        final List<Entry> appended = new ArrayList<>(existing.size() + 1);
        appended.addAll(existing);
        appended.add(new Entry(pos, state, delay, clampedDuration));
        activeAnim = appended;
    }

    /** True iff there's an animation buffer queued. The render hook clears
     * {@link #activeAnim} once {@code elapsedTicks} passes
     * {@code max(delay)+durationTicks}. */
    public static boolean isActive()
    {
        // Stays true after the animation has played out until the next render frame drops the
        // buffer.
        return activeAnim != null;
    }

    /** Number of blocks in the active buffer, for feedback messages. */
    public static int activeCount()
    {
        final List<Entry> a = activeAnim;
        return a == null ? 0 : a.size();
    }

    /** Per-frame render hook called on {@link LevelRenderEvents#COLLECT_SUBMITS} —
     * iterates the active buffer and submits each block's model as translucent
     * block geometry, positioned by the per-frame progress formula. */
    private static void onRender(LevelRenderContext context)
    {
        final List<Entry> anim = activeAnim;
        if (anim == null || anim.isEmpty()) return;

        // Snapshot all 3 volatile fields once per frame so a concurrent
        // trigger can't mix values from two generations within one frame.
        final long startNanos = animStartNanos;
        final int duration = animDurationTicks;
        final int maxDelay = animMaxDelayTicks;

        // Elapsed ns converted to ticks. At 20 TPS, 1 tick = 5e7 ns.
        final double elapsedTicks = (System.nanoTime() - startNanos) / 50_000_000.0;

        // Once every block has finished falling, drop the buffer and bail.
        final double totalSpan = (double) maxDelay + (double) duration;
        // For example, maxDelay 12 and duration 30 drop the buffer at 42 ticks, which is 2.1 s.
        if (elapsedTicks >= totalSpan)
        {
            activeAnim = null;
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel world = mc.level;
        // The buffer is kept when there is no world. It simply is not drawn this frame.
        if (world == null) return;

        final PoseStack matrices = context.poseStack();
        if (matrices == null) return;

        // World-space camera position: blocks are tesselated camera-relative
        // and the distance cull compares against it.
        final Vec3 cam = context.levelState().cameraRenderState.pos;
        final double camX = cam.x;
        final double camY = cam.y;
        final double camZ = cam.z;

        // Paired with popPose at the end of this method.
        matrices.pushPose();

        // One vanilla block renderer and one model-set lookup shared by the
        // whole region.
        final var mcController = new net.minecraft.client.renderer.block.ModelBlockRenderer(true, true, mc.getBlockColors());
        final var modelle = mc.getModelManager().getBlockStateModelSet();
        final var sammler = context.submitNodeCollector();

        // One custom-geometry submission for the whole region; the vertex
        // consumer's putBlockBakedQuad is adapted to BlockQuadOutput.
        sammler.submitCustomGeometry(matrices, RenderTypes.translucentMovingBlock(), (entry, consumer) ->
        {
            final var ausgabe = (BlockQuadOutput) consumer::putBlockBakedQuad;
            int rendered = 0;

            for (Entry e : anim)
            {
                // Before its delay is reached a block has t = 0 and hovers the full DROP_HEIGHT
                // above its resting place. It is drawn there, not hidden.
                final double localTicks = elapsedTicks - e.delayTicks;
                final double t;
                if      (localTicks <= 0)        t = 0;
                else if (localTicks >= e.durationTicks) t = 1.0;
                else                             t = localTicks / (double) e.durationTicks;

                /* easeOutCubic — fast at first, slowing as the block lands. */
                final double inv = 1.0 - t;
                // For example, t = 0.5 gives inv 0.5, eased 0.875 and a height of 1.25 blocks. t =
                // 1 lands it at 0.
                final double eased = 1.0 - inv * inv * inv;
                final double remaining = 1.0 - eased;
                final double yOffset = remaining * DROP_HEIGHT;

                final double wx = e.pos.getX(); /* world-space position for distance check */
                final double wy = e.pos.getY() + yOffset;
                final double wz = e.pos.getZ();
                final double dx = wx + 0.5 - camX;
                final double dy = wy + 0.5 - camY;
                final double dz = wz + 0.5 - camZ;
                // Culled blocks do not count toward the render cap.
                if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ) continue;

                /* Tesselate at the camera-relative position; a failing block
                 * is skipped. */
                try
                {
                    // Offsets are relative to the camera and narrowed to float. A block that
                    // throws is skipped for this frame only.
                    mcController.tesselateBlock(
                        ausgabe,
                        (float) (wx - camX),
                        (float) (wy - camY),
                        (float) (wz - camZ),
                        world, e.pos, e.state,
                        modelle.get(e.state),
                        e.state.getSeed(e.pos));
                }
                catch (Throwable ignored) {}

                /* Cap mirrors {@link #MAX_BLOCKS}. */
                if (++rendered >= MAX_BLOCKS) break;
            }
        });

        matrices.popPose();
    }
}
