/*
 * Registers a client-side Brigadier command tree under bbstools replay-fast-path whose leaves
 * write static flags in BBSPerfConfig, clear the bake caches, zero telemetry counters or print a
 * status report. register() must run once to install both the command callback and an
 * END_CLIENT_TICK handler that drives the bench timer. startBench forces a fixed flag set, zeroes
 * counters and arms three volatile fields. The tick handler polls these fields and prints the
 * status once the deadline passes. emitStatus collects one line per subsystem snapshot plus
 * runtime figures, sends each line to chat and appends the whole block to a text file in the game
 * directory.
 */
package com.norraria.bbstools.client.cinematic;

import com.norraria.bbstools.client.bbs.fastpath.AnimationBakeCache;
import com.norraria.bbstools.client.bbs.fastpath.BackgroundBaker;
import com.norraria.bbstools.client.bbs.fastpath.CrowdRouter;
import com.norraria.bbstools.client.bbs.fastpath.FastPathBatch;
import com.norraria.bbstools.client.bbs.fastpath.FastPathRenderer;
import com.norraria.bbstools.client.bbs.fastpath.FpsSampler;
import com.norraria.bbstools.client.bbs.fastpath.Tier2Renderer;
import com.norraria.bbstools.client.bbs.fastpath.Tier2bDrawPath;
import com.norraria.bbstools.client.bbs.fastpath.Tier2cParallelSkin;
import com.norraria.bbstools.client.bbs.fastpath.Tier2dParallelEmit;
import com.norraria.bbstools.client.bbs.fastpath.Tier2eMergedDraw;
import com.norraria.bbstools.client.bbs.fastpath.Tier2eMergedDrawV2;
import com.norraria.bbstools.client.bbs.fastpath.Tier2hInstancedDraw;
import com.norraria.bbstools.client.bbs.fastpath.WorldTransformCache;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Adds {@code /bbstools replay-fast-path} with subcommands, among them:
 *
 *   <p>{@code on / off}  — flip {@link BBSPerfConfig#ENABLE_FAST_PATH}.
 *   <p>{@code status}    — print flags + {@link CrowdRouter} counters.
 *   <p>{@code reset}     — zero the counters.
 *
 * <p>Further subcommands toggle the individual fast-path tiers and start a
 * timed bench that auto-prints the status.
 */
public final class ReplayFastPathCommand {
    /**
     * The private constructor keeps the class static-only, so every member is reached through
     * register() and the command callbacks it installs.
     */
    private ReplayFastPathCommand() {}

    /**
     * Installs the command tree and, on the first call only, the tick handler for the bench timer.
     * Only the tick handler is guarded by BENCH_HANDLER_REGISTERED. A second call would register
     * the command callback again, while the tick handler would still be registered only once.
     */
    public static void register() {
        // Client-tick handler for the /bench auto-print timer, registered once.
        // Cheap (single volatile read per tick when no bench is active).
        if (!BENCH_HANDLER_REGISTERED) {
            // The flag is set before the handler is added, so any later register() call skips this
            // whole block.
            BENCH_HANDLER_REGISTERED = true;
            // The lambda runs at the end of every client tick. With no bench armed,
            // BENCH_DEADLINE_NS is 0 and the condition fails on its first test.
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // A deadline of 0 means no bench is pending, so zero doubles as the disarmed
                // state. Positive values are absolute System.nanoTime() instants set by
                // startBench. Example: a 30 s bench armed at nanoTime 5_000_000_000 fires on the
                // first tick that sees 35_000_000_000 or later.
                if (BENCH_DEADLINE_NS > 0L && System.nanoTime() >= BENCH_DEADLINE_NS) {
                    // The source is copied to a local before the fields are cleared, so the
                    // feedback below still has a target after BENCH_SOURCE is nulled.
                    FabricClientCommandSource src = BENCH_SOURCE;
                    // Clearing the deadline first disarms the timer, so the auto-status prints
                    // exactly once even though this handler keeps running every tick.
                    BENCH_DEADLINE_NS = 0L;
                    BENCH_SOURCE = null;
                    // If the source field reads null while a deadline was set, the timer is simply
                    // disarmed and nothing is printed.
                    if (src != null) {
                        // BENCH_SECONDS only labels the header with the requested duration; the
                        // timing itself comes from the deadline alone.
                        src.sendFeedback(Component.literal(String.format(
                                "[bench] ===== %ds elapsed — auto-status =====", BENCH_SECONDS)));
                        // This uses the same routine as the status subcommand, so the auto-print
                        // also appends a block to the status file and reports the dump result in
                        // chat.
                        emitStatus(src);
                    }
                }
            });
        }
        // Each leaf runs a handler returning 1, which Brigadier counts as one successful
        // execution. Flag subcommands take the literal on or off, and army-bake also takes clear.
        // bench takes an optional integer that Brigadier rejects outside 1 to 600 before
        // startBench runs. The prerequisites named in several feedback messages are text only:
        // each setter writes its one flag without checking or changing any other.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("bbstools")
                        .then(ClientCommands.literal("replay-fast-path")
                                .then(ClientCommands.literal("on")
                                        .executes(ctx -> setFlag(ctx, true)))
                                .then(ClientCommands.literal("off")
                                        .executes(ctx -> setFlag(ctx, false)))
                                .then(ClientCommands.literal("render")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setRenderFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setRenderFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2Flag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2Flag(ctx, false))))
                                .then(ClientCommands.literal("tier2-draw")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2DrawFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2DrawFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2-parallel")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2ParallelFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2ParallelFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2-emit")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2EmitFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2EmitFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2-merge")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2MergeFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2MergeFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2-e-v2")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2MergeV2Flag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2MergeV2Flag(ctx, false))))
                                .then(ClientCommands.literal("tier2-h")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2HFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2HFlag(ctx, false))))
                                .then(ClientCommands.literal("tier2-phase-a")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier2PhaseAFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier2PhaseAFlag(ctx, false))))
                                .then(ClientCommands.literal("incremental-entities")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setIncrementalEntitiesFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setIncrementalEntitiesFlag(ctx, false))))
                                .then(ClientCommands.literal("tier3-pools")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setTier3PoolsFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setTier3PoolsFlag(ctx, false))))
                                .then(ClientCommands.literal("army-bake")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setArmyBakeFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setArmyBakeFlag(ctx, false)))
                                        .then(ClientCommands.literal("clear")
                                                .executes(ReplayFastPathCommand::clearArmyBake)))
                                .then(ClientCommands.literal("shadow-skip")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setShadowSkipFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setShadowSkipFlag(ctx, false))))
                                .then(ClientCommands.literal("bypass-compare")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setBypassCompareFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setBypassCompareFlag(ctx, false))))
                                .then(ClientCommands.literal("bypass")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setBypassFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setBypassFlag(ctx, false))))
                                .then(ClientCommands.literal("loading-bar")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setLoadingBarFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setLoadingBarFlag(ctx, false))))
                                .then(ClientCommands.literal("animator-cache")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setAnimatorCacheFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setAnimatorCacheFlag(ctx, false))))
                                .then(ClientCommands.literal("bg-bake")
                                        .then(ClientCommands.literal("on")
                                                .executes(ctx -> setBgBakeFlag(ctx, true)))
                                        .then(ClientCommands.literal("off")
                                                .executes(ctx -> setBgBakeFlag(ctx, false))))
                                .then(ClientCommands.literal("bench")
                                        // bench — captures 30 seconds (default), auto-prints
                                        .executes(ctx -> startBench(ctx, 30))
                                        .then(ClientCommands.argument("seconds", IntegerArgumentType.integer(1, 600))
                                                .executes(ctx -> startBench(ctx, IntegerArgumentType.getInteger(ctx, "seconds")))))
                                .then(ClientCommands.literal("status")
                                        .executes(ReplayFastPathCommand::printStatus))
                                .then(ClientCommands.literal("reset")
                                        .executes(ReplayFastPathCommand::reset))
                        )
        ));
    }

    // ────────────────────────────────────────────────────────────────────────
    // /bbstools replay-fast-path army-bake on|off|clear
    // ────────────────────────────────────────────────────────────────────────

    private static int setArmyBakeFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // Only the flag is written. This handler leaves AnimationBakeCache untouched; emptying it
        // is the job of the clear subcommand.
        BBSPerfConfig.ENABLE_ARMY_BAKE = on;
        // The ON text ends with a hint to play or scrub the film, while the OFF text ends with an
        // empty string.
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools army-bake %s — record-on-render animation cache. First render of each (replay,tick) is live + recorded; subsequent renders replay from cache (skips animator, no race). Pause film → cached == live. %s",
                on ? "ON" : "OFF",
                on ? "Play/scrub once to fill the cache." : "")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path shadow-skip on|off} */
    private static int setShadowSkipFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // No counter is reset here. bbsShadowSkipped, shown on the shadow-skip status line, is
        // zeroed by neither this handler, reset nor startBench.
        BBSPerfConfig.SKIP_BLOB_SHADOW = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools shadow-skip %s — skips per-replay blob-shadow buffer-fill (~2.9ms/frame @3000). %s",
                on ? "ON" : "OFF",
                on ? "Blob shadows hidden (Iris draws real shadows later)." : "Blob shadows restored.")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path bypass-compare on|off} */
    private static int setBypassCompareFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // The flag is written before its counters are zeroed, in the same command.
        BBSPerfConfig.RENDER_LOOP_BYPASS_COMPARE = on;
        // Zeroing happens for both on and off. The bypass-compare status line therefore always
        // covers only the time since the last toggle, even though only the ON message says so.
        BBSPerfConfig.bypassCompareCount = 0; BBSPerfConfig.bypassCompareMismatches = 0;
        // maxDelta restarts at 0.0, so status shows 0.00000 until new samples arrive.
        BBSPerfConfig.bypassCompareMaxDelta = 0d;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools bypass-compare %s — logs candidate-vs-BBS worldMatrix delta (no behavior change). Play, then /bbstools replay-fast-path status → check bypass-compare maxDelta.",
                on ? "ON (counters reset)" : "OFF")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path bypass on|off} */
    private static int setBypassFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // As with bypass-compare, this writes only the flag; tier2-h, which the message says is
        // required, is not switched on here.
        BBSPerfConfig.ENABLE_RENDER_LOOP_BYPASS = on;
        // The frames, replays and fallbacks counters restart from zero on every toggle. The bypass
        // status line thus reflects only the period since this command; startBench does not zero
        // these three.
        BBSPerfConfig.bypassFrames = 0; BBSPerfConfig.bypassReplays = 0; BBSPerfConfig.bypassFallbacks = 0;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools render-loop bypass %s — cancels BBS per-replay render loop for pure simple crowds, parallel worldMatrix (16 cores) → Tier 2-h. Needs tier2-h ON. VERIFY VISUALLY (replays still correct?). %s",
                on ? "ON (counters reset)" : "OFF", on ? "" : "BBS render loop restored.")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path animator-cache on|off} */
    private static int setAnimatorCacheFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // The flag only enables the cache; the throttle interval itself is a separate
        // BBSPerfConfig field that this command does not change.
        BBSPerfConfig.ENABLE_ANIMATOR_CONFIG_CACHE = on;
        // ANIMATOR_CACHE_THROTTLE_MS is read when the message is built and printed with %d, so the
        // text shows whatever interval is configured at that moment.
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools animator-cache %s — throttles ensureAnimator's per-tick ActionsConfig rebuild (the editor-freeze hotspot at 3000 replays). Re-resolves every %dms. %s",
                on ? "ON" : "OFF", BBSPerfConfig.ANIMATOR_CACHE_THROTTLE_MS,
                on ? "Turn ON before entering the editor with many replays." : "")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path loading-bar on|off} */
    private static int setLoadingBarFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_CACHE_LOADING_BAR = on;
        // In String.format, %% prints a literal percent sign, which is how the message shows the
        // baked percentage wording.
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools cache bar %s — progress bar in the REPLAY MENU (select a replay → shows baked %%). Needs render-loop bypass ON (publishes per-replay progress). %s",
                on ? "ON" : "OFF", on ? "" : "")));
        return 1;
    }

    /** {@code /bbstools replay-fast-path bg-bake on|off} */
    private static int setBgBakeFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        // The message names army-bake and the render-loop bypass as prerequisites, but neither is
        // set here.
        BBSPerfConfig.ENABLE_BG_BAKE = on;
        // BG_BAKE_TICKS_PER_FRAME is printed as the per-idle-frame tick budget; this command reads
        // it and never changes it.
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools background-bake %s — fills the cache WHILE PAUSED (DaVinci-style), so the menu bar climbs without playing. Bakes up to %d ticks/idle-frame. Needs army-bake + render-loop bypass ON (pure crowd of simple replays). %s",
                on ? "ON" : "OFF", BBSPerfConfig.BG_BAKE_TICKS_PER_FRAME,
                on ? "Pause the film and watch the bar fill." : "")));
        return 1;
    }

    /**
     * Drops the baked data but leaves ENABLE_ARMY_BAKE and every other flag unchanged. With the
     * flag still on, the caches start filling again from the next renders, as the feedback message
     * says.
     */
    private static int clearArmyBake(CommandContext<FabricClientCommandSource> ctx) {
        // Together, these three calls restart the frame cache, the transform cache and the
        // background baker in one command.
        AnimationBakeCache.clear();
        WorldTransformCache.clear();
        // Without resetting the baker, its recorded signatures would survive the cache clear, and
        // the idle bake would have no reason to bake those entries again.
        BackgroundBaker.reset();   // clear signature set + counters so idle bake re-bakes
        ctx.getSource().sendFeedback(Component.literal(
                "BBSTools army-bake cache CLEARED (frames + counters + signatures). Re-fills on next play."));
        return 1;
    }

    /**
     * ENABLE_FAST_PATH is the base flag that the render and tier messages list first among their
     * prerequisites. Turning it off here does not clear the other flags.
     */
    private static int setFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_FAST_PATH = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path %s — Tier 1 measure mode (no render replacement yet)",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_FAST_PATH_RENDER. The required base flag named in the message is left as
     * it is.
     */
    private static int setRenderFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_FAST_PATH_RENDER = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path RENDER %s — Tier 1.5b render-replace mode. " +
                "When ON, accepted replays render via FastPathRenderer (state-hoisted + " +
                "direct ModelInstance.render). Requires /bbstools replay-fast-path on.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_TIER2_GPU. The feedback describes this tier as running alongside the Tier
     * 1.5 draw rather than replacing it.
     */
    private static int setTier2Flag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_GPU = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2 %s — Tier 2-a scaffold mode. " +
                "Builds SkinnedMeshIR cache + counters alongside Tier 1.5 draw. " +
                "Tier 2-b will replace draw with real GPU-instanced path.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_TIER2_DRAW. The three prerequisites listed in the message keep their
     * current values.
     */
    private static int setTier2DrawFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_DRAW = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-DRAW %s — Tier 2-b merged-buffer path. " +
                "Collapses N per-instance draws into 1 drawArrays per (model.id) bucket " +
                "via CPU bone-skin from cached SkinnedMeshIR. Requires " +
                "/bbstools replay-fast-path on + render on + tier2 on. " +
                "Falls back per-bucket to FastPathRenderer for BOBJ models.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_TIER2_PARALLEL_SKIN. The message lists four gates that must all be on.
     */
    private static int setTier2ParallelFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-PARALLEL %s — Tier 2-c 3-phase pipeline. " +
                "Phase A serial animator+matrix-extract, Phase B parallel skin via " +
                "ForkJoinPool, Phase C serial BufferBuilder emit + 1 drawArrays. " +
                "Requires all of: replay-fast-path on, render on, tier2 on, " +
                "tier2-draw on. Replaces Tier 2-b when all gates pass.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_TIER2_PARALLEL_EMIT. The message lists five gates, including
     * tier2-parallel.
     */
    private static int setTier2EmitFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-EMIT %s — Tier 2-d parallel " +
                "BufferBuilder emit. N workers each build their own BufferBuilder " +
                "in parallel (Iris extends each independently), main thread issues " +
                "N back-to-back drawArrays under same shader/texture. Replaces " +
                "Tier 2-c when ALL gates on (replay-fast-path/render/tier2/" +
                "tier2-draw/tier2-parallel).",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Still switchable by hand, but startBench forces this flag to false.
     */
    private static int setTier2MergeFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_MERGE = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-MERGE %s — Tier 2-e v1 merged-buffer draw. " +
                "REGRESSION at 200 replays (50fps vs Tier 2-d's 70fps) — per-frame " +
                "BufferAllocator + VBO recreation. Use tier2-e-v2 instead.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Still switchable by hand, but startBench forces this flag to false.
     */
    private static int setTier2MergeV2Flag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_MERGE_V2 = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-E-V2 %s — Tier 2-e v2 persistent-buffer " +
                "merged draw. REGRESSION at 1000reps (FPS=13 vs Tier 2-d's 20) — phaseF=38ms " +
                "from memcpy 130MB+upload. Use tier2-h instead.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * startBench forces this flag on. The message notes that the path turns itself off after a GL
     * failure, so status may show it off after a bench.
     */
    private static int setTier2HFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_H = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-H %s — Tier 2-h GPU-instancing. " +
                "ONE glDrawElementsInstanced per (model,texture) bucket; custom shader " +
                "does bone-skin via per-instance SSBO. Replaces ALL Tier 2-b/c/d/e CPU " +
                "emit paths. Top of dispatch ladder. NO Iris-compat in this revision — " +
                "test with shaderpack OFF. Auto-disables on first GL failure (TDR safety). " +
                "Requires tier2 on + tier2-draw on.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * startBench forces this flag off. Only this command turns it on, so it has to be run after
     * bench to include Phase A.
     */
    private static int setTier2PhaseAFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER2-PHASE-A %s — Tier 2-f parallelizes " +
                "the animator+matrix-extract phase across ForkJoinPool. Per-replay " +
                "state is per-renderer (StubEntity has no MC world race) so safe. " +
                "Affects Tier 2-d (parallel-emit) only. Falls back to serial on any " +
                "exception. Closes the 1500@30fps gap.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_INCREMENTAL_ENTITIES. startBench also forces this flag on.
     */
    private static int setIncrementalEntitiesFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_INCREMENTAL_ENTITIES = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path INCREMENTAL-ENTITIES %s — replaces BBS's " +
                "O(N) BaseFilmController.createEntities (used on every replay dupe) " +
                "with a UUID-keyed cache. Dupe at 200-replay scale: 200 form-copies + " +
                "200 keyframe-applies → 1 new entity + 199 reuses. Safe for dupe/load; " +
                "full re-init still fires on UUID change.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * Writes only ENABLE_TIER3_POOLS. The tier3-pools counters in status are zeroed by startBench
     * but not by reset.
     */
    private static int setTier3PoolsFlag(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        BBSPerfConfig.ENABLE_TIER3_POOLS = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "BBSTools replay-fast-path TIER3-POOLS %s — Tier 3 lite per-thread pools. " +
                "Workers reuse BufferAllocator via ThreadLocal (kill native malloc/free " +
                "15×/frame), main thread reuses CubicMatrixRenderer per modelId (kill " +
                "ArrayList<Matrix4f> alloc 200×/frame). Same pattern as MC's Tessellator " +
                "singleton. Saves ~1-2ms at 200 replays.",
                on ? "ON" : "OFF")));
        return 1;
    }

    /**
     * A thin wrapper, so the status subcommand and the bench auto-print share emitStatus,
     * including the file append.
     */
    private static int printStatus(CommandContext<FabricClientCommandSource> ctx) {
        // The command's own source receives the chat lines and the dump result.
        emitStatus(ctx.getSource());
        return 1;
    }

    /**
     * Pending auto-status timer. Set by /bench. The client tick handler
     * fires the auto-print once {@link #BENCH_DEADLINE_NS} elapses, then
     * clears. Volatile because it is read in the tick handler and written
     * from the command handler.
     */
    private static volatile long BENCH_DEADLINE_NS = 0L;
    /**
     * The command source captured by startBench. The auto-status goes to it when the deadline
     * passes, and the tick handler sets it back to null after reading it.
     */
    private static volatile FabricClientCommandSource BENCH_SOURCE = null;
    /**
     * The requested bench duration in seconds, used only to label the auto-status header.
     */
    private static volatile int BENCH_SECONDS = 0;
    /**
     * Guards the one-time tick handler registration in register(). It is read and written only
     * there.
     */
    private static volatile boolean BENCH_HANDLER_REGISTERED = false;

    /**
     * Start a bench.
     * <ol>
     *   <li>Force the production fast-path flags (no manual flag toggles needed).</li>
     *   <li>Reset all counters / FPS sampler / frame timing / cancellations.</li>
     *   <li>Set a deadline {@code seconds * 1e9 ns} in the future.</li>
     *   <li>The {@code END_CLIENT_TICK} handler registered in {@link #register()}
     *       fires the auto-status pass once the deadline elapses — no player
     *       interaction needed in between.</li>
     * </ol>
     */
    private static int startBench(CommandContext<FabricClientCommandSource> ctx, int seconds) {
        // Production path = Tier 2-h. The regressed Tier 2-e v1/v2 merge paths
        // are disabled.
        BBSPerfConfig.ENABLE_FAST_PATH        = true;
        // Every flag in this block is assigned outright, so any manual toggles made before the
        // bench are overwritten. Toggles made after the bench starts take effect during the bench
        // window.
        BBSPerfConfig.ENABLE_FAST_PATH_RENDER = true;
        BBSPerfConfig.ENABLE_TIER2_GPU        = true;
        BBSPerfConfig.ENABLE_TIER2_DRAW       = true;
        BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN = true;
        BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT = true;
        // The two merge paths are forced off so that the bench measures the instanced Tier 2-h
        // path rather than a merge variant left on by hand.
        BBSPerfConfig.ENABLE_TIER2_MERGE      = false;  // regressed
        BBSPerfConfig.ENABLE_TIER2_MERGE_V2   = false;  // regressed @ 1000+
        BBSPerfConfig.ENABLE_TIER2_H          = true;   // production
        // Phase A parallel stays off for the bench; toggle on via
        // /bbstools replay-fast-path tier2-phase-a on.
        BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL = false;

        // Army-bake: record-on-render animation cache.
        BBSPerfConfig.ENABLE_ARMY_BAKE = true;

        // Skip the per-replay blob-shadow buffer-fill.
        BBSPerfConfig.SKIP_BLOB_SHADOW = true;

        // Render-loop bypass: cancels the per-replay render loop for simple
        // crowds and hands them to Tier 2-h.
        BBSPerfConfig.ENABLE_RENDER_LOOP_BYPASS = true;

        // Paused-mode bake progress bar (menu overlay) — default on for bench.
        BBSPerfConfig.ENABLE_CACHE_LOADING_BAR = true;

        // Background-bake: fills the cache WHILE PAUSED so the bar climbs without
        // playing. Bakes up to BG_BAKE_TICKS_PER_FRAME ticks per idle frame.
        BBSPerfConfig.ENABLE_BG_BAKE = true;

        // Animator-tick + editor fixes for large replay counts.
        BBSPerfConfig.ENABLE_ANIMATOR_CONFIG_CACHE = true;
        // The two flags below, together with ENABLE_ANIMATOR_CONFIG_CACHE above, are editor and
        // entity-side switches, unlike the rendering flags earlier in the block.
        BBSPerfConfig.ENABLE_INCREMENTAL_ENTITIES = true;   // dupe / world-switch fix
        BBSPerfConfig.ENABLE_TIER3_POOLS = true;            // lite per-thread pools
        // Parallel per-replay ensureAnimator.
        BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR = true;

        // The counters are zeroed after the flags are set, so the auto-status describes only
        // frames rendered under the bench configuration. These are the same ten tier resets and
        // FpsSampler reset that reset() performs.
        CrowdRouter.resetCounters();
        FastPathBatch.resetCounters();
        FastPathRenderer.resetCounters();
        Tier2Renderer.resetCounters();
        Tier2bDrawPath.resetCounters();
        Tier2cParallelSkin.resetCounters();
        Tier2dParallelEmit.resetCounters();
        Tier2eMergedDraw.resetCounters();
        Tier2eMergedDrawV2.resetCounters();
        Tier2hInstancedDraw.resetCounters();
        FpsSampler.reset();
        // These BBSPerfConfig telemetry fields are zeroed by direct assignment. The shadow-skip,
        // bypass, bypass-compare, bg-bake, hidden-until-ready, picker, stencil, editor-update,
        // replay-index and animator-cache counters that emitStatus prints are not in this list, so
        // their values carry over from before the bench.
        BBSPerfConfig.fastPathCancellations = 0L;
        BBSPerfConfig.parallelAnimatorTicks = 0L;
        BBSPerfConfig.parallelAnimatorFallbacks = 0L;
        BBSPerfConfig.tier2fPhaseATasks = 0L;
        BBSPerfConfig.tier2fPhaseAParallelNs = 0L;
        BBSPerfConfig.tier2fPhaseAFallbacks = 0L;
        BBSPerfConfig.incrementalCreateCalls = 0L;
        BBSPerfConfig.incrementalReuses = 0L;
        BBSPerfConfig.incrementalNewEntities = 0L;
        BBSPerfConfig.incrementalRemovals = 0L;
        BBSPerfConfig.incrementalLastMs = 0L;
        BBSPerfConfig.incrementalMaxMs = 0L;
        BBSPerfConfig.incrementalTotalMs = 0L;
        BBSPerfConfig.tier3AllocReuses = 0L;
        BBSPerfConfig.tier3AllocFreshAllocs = 0L;
        BBSPerfConfig.tier3ExtractorReuses = 0L;
        BBSPerfConfig.tier3ExtractorFresh = 0L;
        // Frame timing is reset through a BBSPerfConfig method rather than by the field writes
        // above. The bake cache counters follow, which reset() never touches.
        BBSPerfConfig.resetFrameTiming();
        AnimationBakeCache.resetCounters();

        // Seconds and source are written before the deadline because the deadline is the field the
        // tick handler tests. All three fields are volatile, so a handler that sees the new
        // deadline also sees the new source and duration. Starting a bench while another is
        // pending overwrites all three, and only the newest bench prints.
        BENCH_SECONDS = seconds;
        BENCH_SOURCE = ctx.getSource();
        // Casting to long before multiplying avoids int overflow. At the maximum of 600 s the
        // product is 600_000_000_000, far above Integer.MAX_VALUE (about 2.1e9), and the long
        // result is exact.
        BENCH_DEADLINE_NS = System.nanoTime() + ((long) seconds) * 1_000_000_000L;

        // The seconds value is echoed so the user knows when the auto-dump will appear. The
        // counters it refers to were zeroed just above.
        ctx.getSource().sendFeedback(Component.literal(String.format(
                "[bench] production path ON (tier2-h + phase-a) + counters cleared. " +
                        "Status auto-dumps in %d sec. Read frame-cost line for BBS-internal split.",
                seconds)));
        return 1;
    }

    /**
     * Builds the whole report as a list first, so the same lines reach chat and the file as one
     * block. Each subsystem line is a fixed label followed by that class's snapshot text.
     */
    private static void emitStatus(FabricClientCommandSource source) {
        // Line order here is the order in both the chat and the file.
        List<String> lines = new ArrayList<>();
        // The first line reports the flag state: %s renders each boolean as true or false, and %d
        // renders the cancellation count and FAST_PATH_MAX_BONES.
        lines.add(String.format(
                "replay-fast-path: ENABLED=%s  RENDER=%s  TIER2=%s  TIER2_DRAW=%s  TIER2_PARALLEL=%s  " +
                        "TIER2_EMIT=%s  TIER2_MERGE=%s  TIER2_MERGE_V2=%s  TIER2_H=%s  TIER2_PHASE_A=%s  " +
                        "INCREMENTAL_ENTITIES=%s  TIER3_POOLS=%s  " +
                        "cancellations=%d  maxBones=%d",
                BBSPerfConfig.ENABLE_FAST_PATH,
                BBSPerfConfig.ENABLE_FAST_PATH_RENDER,
                BBSPerfConfig.ENABLE_TIER2_GPU,
                BBSPerfConfig.ENABLE_TIER2_DRAW,
                BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN,
                BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT,
                BBSPerfConfig.ENABLE_TIER2_MERGE,
                BBSPerfConfig.ENABLE_TIER2_MERGE_V2,
                BBSPerfConfig.ENABLE_TIER2_H,
                BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL,
                BBSPerfConfig.ENABLE_INCREMENTAL_ENTITIES,
                BBSPerfConfig.ENABLE_TIER3_POOLS,
                BBSPerfConfig.fastPathCancellations,
                BBSPerfConfig.FAST_PATH_MAX_BONES));
        // Five lines come from CrowdRouter's separate snapshot methods: counters, passes, types,
        // entity classes and form ids.
        lines.add("router: " + CrowdRouter.snapshot());
        lines.add("passes: " + CrowdRouter.snapshotPasses());
        lines.add("types:  " + CrowdRouter.snapshotTypes());
        // Entity classes seen by the router.
        lines.add("entCls: " + CrowdRouter.snapshotEntityClasses());
        lines.add("forms:  " + CrowdRouter.snapshotFormIds());
        // One line per tier, in the same order that startBench and reset zero their counters.
        lines.add("batch:  " + FastPathBatch.snapshot());
        lines.add("render: " + FastPathRenderer.snapshot());
        lines.add("tier2:  " + Tier2Renderer.snapshot());
        lines.add("tier2b: " + Tier2bDrawPath.snapshot());
        lines.add("tier2c: " + Tier2cParallelSkin.snapshot());
        lines.add("tier2d: " + Tier2dParallelEmit.snapshot());
        lines.add("tier2e: " + Tier2eMergedDraw.snapshot());
        lines.add("tier2e-v2: " + Tier2eMergedDrawV2.snapshot());
        lines.add("tier2h: " + Tier2hInstancedDraw.snapshot());
        lines.add("army-bake: " + AnimationBakeCache.snapshot());
        lines.add(String.format("shadow-skip: enabled=%s skipped=%d",
                BBSPerfConfig.SKIP_BLOB_SHADOW, BBSPerfConfig.bbsShadowSkipped));
        // maxDelta is printed with five decimals, so a value below 0.000005 appears as 0.00000.
        // The label's 0.001 is fixed text, not a value read from a field.
        lines.add(String.format("bypass-compare: enabled=%s samples=%d maxDelta=%.5f mismatches(>0.001)=%d",
                BBSPerfConfig.RENDER_LOOP_BYPASS_COMPARE, BBSPerfConfig.bypassCompareCount,
                BBSPerfConfig.bypassCompareMaxDelta, BBSPerfConfig.bypassCompareMismatches));
        lines.add(String.format("bypass: enabled=%s frames=%d replays=%d fallbacks=%d",
                BBSPerfConfig.ENABLE_RENDER_LOOP_BYPASS, BBSPerfConfig.bypassFrames,
                BBSPerfConfig.bypassReplays, BBSPerfConfig.bypassFallbacks));
        lines.add(String.format("cache-bar: enabled=%s (in replay menu)",
                BBSPerfConfig.ENABLE_CACHE_LOADING_BAR));
        // dedup is read from ENABLE_BG_BAKE_DEDUP, while sig=bone-verify is constant text. The
        // remaining values are bg-bake counters that startBench does not reset.
        lines.add(String.format("bg-bake: enabled=%s dedup=%s sig=bone-verify active=%s idle=%s budgetMs=%d bakedTicks=%d uniqueAnims=%d dataVariants=%d expected/replay=%d",
                BBSPerfConfig.ENABLE_BG_BAKE, BBSPerfConfig.ENABLE_BG_BAKE_DEDUP,
                BBSPerfConfig.bgBakeActive,
                BBSPerfConfig.bgBakeIdle, BBSPerfConfig.bgBakeBudgetMs, BBSPerfConfig.bgBakeTicks,
                BBSPerfConfig.bgBakeSignatureGroups, BBSPerfConfig.bgBakeUniqueData,
                BBSPerfConfig.bgBakeExpectedSample));
        // These lines report flags that this command tree cannot change, such as the
        // hide-until-ready, picker, stencil, editor-update and replay-index ones. They are shown
        // so their counters appear in every snapshot.
        lines.add(String.format("hide-until-ready: enabled=%s (army=%s) hiddenSkips=%d — un-baked replays invisible, pop in when cached",
                BBSPerfConfig.ENABLE_BAKE_HIDE_UNTIL_READY, BBSPerfConfig.ENABLE_ARMY_BAKE,
                BBSPerfConfig.hiddenUntilReady));
        lines.add(String.format("picker-skip-animate: enabled=%s skips=%d — editor pick pass uses rest-pose silhouette (fixes multi-select 0fps)",
                BBSPerfConfig.ENABLE_PICKER_SKIP_ANIMATE, BBSPerfConfig.pickerAnimateSkips));
        lines.add(String.format("stencil-pick-throttle: enabled=%s skips=%d — pick only on cursor-move (fixes mouse-in-3D fps + select-all freeze)",
                BBSPerfConfig.ENABLE_STENCIL_PICK_THROTTLE, BBSPerfConfig.stencilPickSkips));
        lines.add(String.format("editor-update-throttle: enabled=%s skips=%d fastpack=%s — skip per-tick 3000-entity keyframe re-apply when parked (fixes select freeze)",
                BBSPerfConfig.ENABLE_EDITOR_UPDATE_THROTTLE, BBSPerfConfig.editorUpdateSkips,
                BBSPerfConfig.ENABLE_TIER2H_FASTPACK));
        lines.add(String.format("replay-index-fast: enabled=%s fast=%d fallbacks=%d — buildVisualList indexOf O(N^2) deep-equals -> O(N) identity map (fixes shift-select-all freeze + menu lag)",
                BBSPerfConfig.ENABLE_REPLAY_INDEX_FAST,
                BBSPerfConfig.replayIndexFast, BBSPerfConfig.replayIndexFallbacks));
        lines.add(String.format("animator-cache: enabled=%s throttleMs=%d resolveSkips=%d",
                BBSPerfConfig.ENABLE_ANIMATOR_CONFIG_CACHE,
                BBSPerfConfig.ANIMATOR_CACHE_THROTTLE_MS,
                BBSPerfConfig.animatorResolveSkips));

        // Runtime env — what hardware + heap MC is actually using right now.
        var mc = Minecraft.getInstance();
        // getFps is the game's own current FPS figure, separate from the rolling FpsSampler value
        // printed further down.
        int fps = mc.getFps();
        // Used heap is total minus free, converted to MB by integer division. Example: a total of
        // 4_294_967_296 bytes with 1_073_741_824 free leaves 3_221_225_472 bytes, and dividing by
        // 1_048_576 gives 3072. Fractions of a MB are truncated.
        long heapUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L);
        // maxMemory is the heap ceiling the JVM will attempt to use, converted to MB the same way.
        long heapMax = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
        // workers is the common ForkJoinPool parallelism. Unless configured otherwise, the JVM
        // sets it to one less than availableProcessors, so cores=16 normally shows workers=15.
        lines.add(String.format(
                "runtime: FPS_now=%d  heap=%dMB / %dMB  cores=%d  workers=%d",
                fps, heapUsed, heapMax,
                Runtime.getRuntime().availableProcessors(),
                ForkJoinPool.commonPool().getParallelism()));

        // Rolling FPS + frame-timing breakdown.
        lines.add("FPS-rolling: " + FpsSampler.snapshot());
        // FPS-rolling and frame-cost both cover the window since the last FpsSampler.reset() and
        // resetFrameTiming() calls, which happen in startBench. reset() clears only the sampler.
        lines.add("frame-cost: " + BBSPerfConfig.frameTimingSnapshot());

        // Parallel animator telemetry.
        lines.add(String.format(
                "parallel-animator: ENABLE=%s  ticks=%d  fallbacks=%d",
                BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR,
                BBSPerfConfig.parallelAnimatorTicks,
                BBSPerfConfig.parallelAnimatorFallbacks));
        // Tier 2-f Phase A telemetry.
        lines.add(String.format(
                "tier2f-phaseA: tasks=%d totalNs=%d fallbacks=%d",
                BBSPerfConfig.tier2fPhaseATasks,
                BBSPerfConfig.tier2fPhaseAParallelNs,
                BBSPerfConfig.tier2fPhaseAFallbacks));
        // Incremental-entities telemetry.
        lines.add(String.format(
                "incremental-entities: calls=%d reuses=%d news=%d removals=%d " +
                        "lastMs=%d maxMs=%d totalMs=%d",
                BBSPerfConfig.incrementalCreateCalls,
                BBSPerfConfig.incrementalReuses,
                BBSPerfConfig.incrementalNewEntities,
                BBSPerfConfig.incrementalRemovals,
                BBSPerfConfig.incrementalLastMs,
                BBSPerfConfig.incrementalMaxMs,
                BBSPerfConfig.incrementalTotalMs));
        // Tier 3 lite telemetry.
        lines.add(String.format(
                "tier3-pools: allocReuses=%d allocFresh=%d extractorReuses=%d extractorFresh=%d",
                BBSPerfConfig.tier3AllocReuses,
                BBSPerfConfig.tier3AllocFreshAllocs,
                BBSPerfConfig.tier3ExtractorReuses,
                BBSPerfConfig.tier3ExtractorFresh));

        // 1. Echo to chat.
        for (String line : lines) {
            // Each line is sent as its own chat message, so long snapshot lines wrap on their own
            // instead of merging into one wall of text.
            source.sendFeedback(Component.literal(line));
        }

        // 2. Also append to bbstools-fastpath-status.txt in the game dir so
        //    the status survives chat scroll and is readable post-session.
        dumpStatusToFile(source, lines);
    }

    /** Per-snapshot append to <game>/bbstools-fastpath-status.txt
     *  so the status doesn't get lost in the chat scrollback. The file
     *  accumulates; each entry is prefixed with the local date+time.
     */
    private static void dumpStatusToFile(FabricClientCommandSource source, List<String> lines) {
        // Any Throwable, I/O errors included, is caught and reported in chat. A failed write
        // therefore never aborts the status command or the tick handler that called it, and the
        // chat lines have already been sent.
        try {
            // gameDirectory is the client's run directory, so the file sits next to the game's
            // other run files.
            File runDir = Minecraft.getInstance().gameDirectory;
            // The file name is fixed, so every status call, manual or from bench, appends to the
            // same file.
            File out = new File(runDir, "bbstools-fastpath-status.txt");
            StringBuilder sb = new StringBuilder();
            // The header uses ISO_LOCAL_DATE_TIME: year-month-day, the letter T, hours, minutes
            // and seconds, plus a fractional part only when it is nonzero. This lets entries be
            // told apart by time.
            sb.append("# bbstools replay-fast-path status — ")
                    .append(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                    .append('\n');
            for (String line : lines) sb.append(line).append('\n');
            // The end marker and blank line separate consecutive snapshots when the file is read
            // later.
            sb.append("# end-of-snapshot\n\n");
            // CREATE plus APPEND makes the first call create the file and every later call add to
            // its end without truncating. writeString encodes the text as UTF-8 when no charset is
            // given.
            Files.writeString(out.toPath(), sb.toString(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // The absolute path is echoed so the user can find the file without knowing the run
            // directory.
            source.sendFeedback(Component.literal("[dump] appended to " + out.getAbsolutePath()));
        } catch (Throwable t) {
            source.sendFeedback(Component.literal("[dump] write failed: " + t));
        }
    }

    /**
     * Zeroes the ten per-tier counter sets, the FPS sampler and fastPathCancellations. It changes
     * no flag or cache, and leaves the other BBSPerfConfig counters, frame timing and
     * AnimationBakeCache counters untouched, although startBench zeroes them.
     */
    private static int reset(CommandContext<FabricClientCommandSource> ctx) {
        CrowdRouter.resetCounters();
        FastPathBatch.resetCounters();
        FastPathRenderer.resetCounters();
        Tier2Renderer.resetCounters();
        Tier2bDrawPath.resetCounters();
        Tier2cParallelSkin.resetCounters();
        Tier2dParallelEmit.resetCounters();
        Tier2eMergedDraw.resetCounters();
        Tier2eMergedDrawV2.resetCounters();
        Tier2hInstancedDraw.resetCounters();
        FpsSampler.reset();
        // The int literal is widened to the field's type on assignment, matching the 0L that
        // startBench writes.
        BBSPerfConfig.fastPathCancellations = 0;
        ctx.getSource().sendFeedback(Component.literal(
                "replay-fast-path counters reset (Tier 1.5 + Tier 2-a/b/c/d/e/e-v2/h + FPS sampler)"));
        // Like every handler here, it returns 1 so Brigadier records one successful execution.
        return 1;
    }
}
