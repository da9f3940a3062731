/*
 * Holds the tool's performance switches and counters as public static volatile fields, shared by
 * every thread that reads or writes them without locking; each volatile write becomes visible to
 * later reads on other threads. The boolean and tuning fields are set directly or in one batch by
 * applyFullStack, while the counter and accumulator fields are bumped elsewhere and read back
 * through three text reports. frameTimingSnapshot turns the frame-timing accumulators into
 * per-frame milliseconds, dump prints the culling settings with their squared distances converted
 * back to blocks, and stats prints the form-renderer counters. resetFrameTiming and resetCounters
 * each zero only their own group of fields.
 */
package com.norraria.bbstools.perf;

/**
 * Only static members, so there is one process-wide copy of every setting and counter, and a write
 * from any thread changes it for all readers.
 */
public final class BBSPerfConfig {

    /** Build stamp */
    public static final String BUILD_STAMP = "2026-05-24-undo-memo-inject-r39";

    /**
     * The private constructor keeps the class from being instantiated; everything is used through
     * the class name.
     */
    private BBSPerfConfig() {}

    /**
     * Turns the world GPU timer on by default; worldGpuUs and worldGpuFrames are its two
     * accumulators, and no method in this class resets or prints them.
     */
    public static volatile boolean ENABLE_WORLD_GPU_TIMER = true;
    public static volatile long worldGpuUs = 0L;
    public static volatile long worldGpuFrames = 0L;

    /**
     * ACCEL_RENDER_MAX_VISIBLE, the slow-frame threshold in ms and the strike count are plain
     * tuning values; they are read elsewhere and not used by any method here.
     */
    public static volatile int ACCEL_RENDER_MAX_VISIBLE = 500;
    public static volatile double ACCEL_RENDER_SLOW_FRAME_MS = 30.0;
    public static volatile int ACCEL_RENDER_SLOW_FRAME_STRIKES = 2;

    public static volatile boolean ENABLE_DISTANCE_CULLING = true;
    /**
     * Stored squared; dump() prints the square root. For this default, 64 * 64 = 4096, so
     * dump() reports 64 blocks. Assign squared values here, not plain block distances.
     */
    public static volatile double MAX_RENDER_DISTANCE_SQ = 64.0 * 64.0;
    /**
     * Like MAX_RENDER_DISTANCE_SQ this is a squared distance: 48 * 48 = 2304, so dump() prints 48
     * blocks. Assign squared values.
     */
    public static volatile double SHADOW_CULLING_DISTANCE_SQ = 48.0 * 48.0;
    public static volatile boolean SKIP_ALL_SHADOW_PASSES = false;

    public static volatile boolean ENABLE_LOD = true;
    /**
     * Also squared and shown by dump() as its square root: 64 * 64 = 4096 gives lod_radius=64
     * blocks.
     */
    public static volatile double LOD_DETAIL_RADIUS_SQ = 64.0 * 64.0;

    public static volatile boolean VERBOSE_DESTRUCTION_CHAT = false;

    public static volatile boolean ENABLE_VEIL_BATCH = false;
    public static volatile int VEIL_BATCH_MAX_BONES = 128;
    public static volatile boolean VEIL_BATCH_ALLOW_EQUIPPED = true;

    public static volatile boolean ENABLE_EMPTY_CHANNEL_SKIP = true;

    public static volatile boolean ENABLE_LAZY_KEYFRAME_CHANNEL = false;
    /**
     * A counter beside its switch; like most counters in this class it is never cleared by
     * resetCounters or resetFrameTiming, so it grows for the life of the process.
     */
    public static volatile long lazyKeyframeChannelBuilds = 0;

    //Default off
    public static volatile boolean CROWD_IRIS_FAST_PATH = false;

    public static volatile boolean ENABLE_CROWD_FRUSTUM_CULL = false;
    public static volatile boolean ENABLE_CROWD_BUFFER_POOL = true;

    public static volatile boolean UI_REPLAY_LIST_CROWD_MODE = false;

    public static volatile long veilBatchFramesBatched = 0;
    public static volatile long veilBatchFramesFallback = 0;
    public static volatile long veilBatchReplaysSubmitted = 0;
    public static volatile boolean ENABLE_VEIL_CUBIC_BATCH = false;

    public static volatile boolean ENABLE_FAST_PATH = false;
    public static volatile int FAST_PATH_MAX_BONES = 64;
    public static volatile long fastPathSubmissions = 0;
    public static volatile long fastPathFlushes = 0;
    public static volatile int fastPathLastFrameSubmissions = 0;
    public static volatile int fastPathLastFrameUniqueModels = 0;

    /**
     * Defaults on, but applyFullStack overwrites it with its argument, along with
     * ENABLE_FAST_PATH, which defaults off.
     */
    public static volatile boolean ENABLE_FAST_PATH_RENDER = true;

    public static volatile long fastPathCancellations = 0;
    public static volatile long fastPathRendered = 0;
    public static volatile long fastPathRenderFailed = 0;
    public static volatile long fastPathRenderNsAccum = 0;

    public static volatile boolean ENABLE_FAST_PATH_DIRECT = true;
    public static volatile boolean ENABLE_TIER2_GPU = true;

    public static volatile long tier2MeshesBuilt = 0;
    public static volatile long tier2MeshBuildFailures = 0;
    public static volatile long tier2MeshBuildNsAccum = 0;
    public static volatile long tier2CacheHits = 0;
    public static volatile long tier2CacheMisses = 0;
    public static volatile long tier2ScaffoldFlushes = 0;
    public static volatile boolean ENABLE_TIER2_DRAW = true;
    public static volatile long tier2DrawCalls = 0;
    public static volatile long tier2DrawSubmissions = 0;
    public static volatile long tier2DrawVerts = 0;
    public static volatile long tier2DrawFallbacks = 0;
    public static volatile long tier2DrawNsAccum = 0;
    public static volatile long tier2DrawFailures = 0;
    public static volatile boolean ENABLE_TIER2_PARALLEL_SKIN = true;
    public static volatile long tier2cFlushes = 0;
    public static volatile long tier2cBucketsProcessed = 0;
    public static volatile long tier2cBucketsFallback = 0;
    public static volatile long tier2cSubmissions = 0;
    public static volatile long tier2cParallelTasks = 0;
    public static volatile long tier2cPhaseANsAccum = 0;
    public static volatile long tier2cPhaseBNsAccum = 0;
    public static volatile long tier2cPhaseCNsAccum = 0;
    public static volatile long tier2cFailures = 0;
    public static volatile boolean ENABLE_TIER2_PARALLEL_EMIT = true;
    public static volatile long tier2dFlushes = 0;
    public static volatile long tier2dBucketsProcessed = 0;
    public static volatile long tier2dBucketsFallback = 0;
    public static volatile long tier2dSubmissions = 0;
    public static volatile long tier2dParallelTasks = 0;
    public static volatile long tier2dTotalDraws = 0;
    public static volatile long tier2dPhaseANsAccum = 0;
    public static volatile long tier2dPhaseBCNsAccum = 0;
    public static volatile long tier2dPhaseDNsAccum = 0;
    public static volatile long tier2dFailures = 0;

    /**
     * Defaults off, and applyFullStack writes false here whatever its argument is, so only a
     * direct assignment turns it on.
     */
    public static volatile boolean ENABLE_TIER2_MERGE = false;
    public static volatile long tier2eFlushes = 0;
    public static volatile long tier2eBucketsProcessed = 0;
    public static volatile long tier2eBucketsFallback = 0;
    public static volatile long tier2eSubmissions = 0;
    public static volatile long tier2eMergedDraws = 0;
    public static volatile long tier2ePhaseANsAccum = 0;
    public static volatile long tier2ePhaseBCNsAccum = 0;
    public static volatile long tier2ePhaseENsAccum = 0;
    public static volatile long tier2eMergedBytes = 0;
    public static volatile long tier2eFailures = 0;

    /** Tier 2 E v2. Defaults OFF. */
    public static volatile boolean ENABLE_TIER2_MERGE_V2 = false;
    /**
     * These tier2eV2 counters mirror the tier2e set, with a phase F accumulator in place of phase
     * E.
     */
    public static volatile long tier2eV2Flushes = 0;
    public static volatile long tier2eV2BucketsProcessed = 0;
    public static volatile long tier2eV2BucketsFallback = 0;
    public static volatile long tier2eV2Submissions = 0;
    public static volatile long tier2eV2MergedDraws = 0;
    public static volatile long tier2eV2PhaseANsAccum = 0;
    public static volatile long tier2eV2PhaseBCNsAccum = 0;
    public static volatile long tier2eV2PhaseFNsAccum = 0;
    public static volatile long tier2eV2MergedBytes = 0;
    public static volatile long tier2eV2Failures = 0;

    /** Tier 2 H Defaults ON. */
    public static volatile boolean ENABLE_TIER2_H = true;
    /**
     * Counters for the Tier 2 H path, whose switch applyFullStack sets from its argument.
     */
    public static volatile long tier2hFlushes = 0;
    public static volatile long tier2hBucketsProcessed = 0;
    public static volatile long tier2hBucketsFallback = 0;
    public static volatile long tier2hSubmissions = 0;
    public static volatile long tier2hInstancedDraws = 0;
    public static volatile long tier2hPhaseANsAccum = 0;
    public static volatile long tier2hPhaseUNsAccum = 0;
    public static volatile long tier2hPhaseGNsAccum = 0;
    public static volatile long tier2hUploadedBytes = 0;
    public static volatile long tier2hFailures = 0;

    /** Tier 2 H idle reuse. */
    public static volatile boolean ENABLE_TIER2H_IDLE_REUSE = true;
    /**
     * A time span in milliseconds, 500 by default, for the idle-reuse path above; it is read
     * elsewhere.
     */
    public static volatile long TIER2H_REUSE_SAFETY_MS = 500L;
    public static volatile long tier2hIdleReuses = 0;


    /** Tier 2 H VAT path. */
    public static volatile boolean ENABLE_TIER2H_VAT = true;
    public static volatile long tier2hVatDraws = 0;
    public static volatile long tier2hVatRebuilds = 0;
    public static volatile long tier2hVatFallbacks = 0;
    public static volatile int tier2hVatAtlasRows = 0;
    public static volatile int tier2hVatGroups = 0;
    /**
     * Defaults off, and applyFullStack always writes false, the same as for the two merge
     * switches.
     */
    public static volatile boolean ENABLE_TIER2_PHASE_A_PARALLEL = false;
    public static volatile boolean ENABLE_INCREMENTAL_ENTITIES = false;
    /**
     * A per-tick budget in milliseconds for the incremental entity path; applyFullStack can switch
     * that path on but leaves this budget as it is.
     */
    public static volatile long INCREMENTAL_ENTITY_BUDGET_MS = 12L;
    public static volatile long incrementalDeferred = 0;
    public static volatile long incrementalDrainTicks = 0;
    public static volatile long tier2fPhaseATasks = 0;         // sub-tasks dispatched
    public static volatile long tier2fPhaseAParallelNs = 0;    // wall-ns spent in parallel Phase A
    public static volatile long tier2fPhaseAFallbacks = 0;
    public static volatile long incrementalCreateCalls = 0;
    public static volatile long incrementalReuses = 0;
    public static volatile long incrementalNewEntities = 0;
    public static volatile long incrementalRemovals = 0;
    public static volatile long incrementalLastMs = 0;
    public static volatile long incrementalMaxMs = 0;
    public static volatile long incrementalTotalMs = 0;
    public static volatile long incrementalCopyNs = 0;
    public static volatile long incrementalApplyNs = 0;
    public static volatile long incrementalCopyMaxNs = 0;
    public static volatile long incrementalApplyMaxNs = 0;
    public static volatile long incrementalSkipCount = 0;
    public static volatile long incrementalTickResets = 0;
    public static volatile long bulkDupeBuildSkips = 0;

    /**
     * applyFullStack sets this from its argument; the tier3 counters below are not reset by any
     * method here.
     */
    public static volatile boolean ENABLE_TIER3_POOLS = true;

    /**Alloc-pool wins.*/
    public static volatile long tier3AllocReuses = 0;
    public static volatile long tier3AllocFreshAllocs = 0;

    /** Tier 3 extractor counters. */
    public static volatile long tier3ExtractorReuses = 0;
    public static volatile long tier3ExtractorFresh = 0;
    public static volatile boolean VEILCUBIC_SKIP_DRAW = true;
    public static volatile long veilCubicFlushes = 0;
    public static volatile long veilCubicSubmitted = 0;      // VeilCubic submissions
    public static volatile long veilCubicFallback = 0;
    public static volatile boolean ENABLE_REPLAY_FRUSTUM_CULL = false;
    public static volatile double REPLAY_FRUSTUM_BOX_RADIUS = 2.0;
    public static volatile long replayFrustumCullCount = 0;
    public static volatile boolean ENABLE_SHADER_HOT_RELOAD = true;
    public static volatile boolean ENABLE_PAUSED_BONE_CACHE = false;
    public static volatile long pausedBoneCacheHits = 0;
    public static volatile long pausedBoneCacheMisses = 0;
    public static volatile boolean ENABLE_STATIC_PAUSED_BATCH = false;
    public static volatile long staticPausedSkips = 0;
    public static volatile long staticPausedRecomputes = 0;
    public static volatile boolean ENABLE_PARALLEL_ANIMATOR = true;
    public static volatile long parallelAnimatorTicks = 0;
    public static volatile long parallelAnimatorFallbacks = 0;

    /** BBS render-frame timing. */
    public static volatile long bbsRenderHeadNs = 0;
    public static volatile long bbsRenderLoopNsAccum = 0;
    public static volatile long bbsRenderLoopFrames = 0;
    public static volatile long bbsFlushNsAccum = 0;
    public static volatile long bbsStartRenderFrameNsAccum = 0;
    public static volatile long bbsStartRenderFrameFrames = 0;
    public static volatile long bbsDescentNsAccum = 0;
    public static volatile long bbsDescentCalls = 0;
    public static volatile long bbsShadowNsAccum = 0;
    public static volatile long bbsShadowCalls = 0;

    /** Reset the per-frame accumulators. */
    public static void resetFrameTiming() {
        // Zeroes both the time accumulators and their frame or call counts together, so the next
        // snapshot averages over the same span for both sides of each division.
        bbsRenderLoopNsAccum = 0;
        bbsRenderLoopFrames = 0;
        bbsFlushNsAccum = 0;
        bbsStartRenderFrameNsAccum = 0;
        bbsStartRenderFrameFrames = 0;
        bbsDescentNsAccum = 0;
        bbsDescentCalls = 0;
        bbsShadowNsAccum = 0;
        bbsShadowCalls = 0;
    }

    /** Snapshot */
    public static String frameTimingSnapshot() {
        // Reads each frame count into a local once, so the zero check and the division use the
        // same value even if another thread writes the field in between.
        final long rf = bbsRenderLoopFrames;
        final long sf = bbsStartRenderFrameFrames;
        // Averages accumulated nanoseconds per frame and converts to ms. Example: 250,000,000 ns
        // over rf = 100 frames gives 2,500,000 ns per frame, or 2.50 ms. When a count is zero the
        // result is 0 instead of a division by zero.
        final double loopMs = rf == 0 ? 0 : (bbsRenderLoopNsAccum / (double) rf) / 1_000_000.0;
        final double flushMs = rf == 0 ? 0 : (bbsFlushNsAccum / (double) rf) / 1_000_000.0;
        // Divides by the startRenderFrame count sf, not rf, since that accumulator has its own
        // frame counter.
        final double startMs = sf == 0 ? 0 : (bbsStartRenderFrameNsAccum / (double) sf) / 1_000_000.0;
        // The descent and shadow averages are taken per render-loop frame (rf), not per call.
        final double descMs = rf == 0 ? 0 : (bbsDescentNsAccum / (double) rf) / 1_000_000.0;
        final double shadMs = rf == 0 ? 0 : (bbsShadowNsAccum / (double) rf) / 1_000_000.0;
        // prework is whatever part of the loop average is not descent or shadow. Example: loop
        // 2.50, descent 1.20, shadow 0.80 leaves 0.50 ms.
        final double preMs = loopMs - descMs - shadMs;
        // Whole-number division, so the fraction is dropped: 250 descent calls over 100 frames
        // shows as 2 per frame, and fewer calls than frames shows 0.
        final long descPerFrame = rf == 0 ? 0 : bbsDescentCalls / rf;
        final long shadPerFrame = rf == 0 ? 0 : bbsShadowCalls / rf;
        // The BBS-internal figure is startMs + loopMs only; flush is printed on its own and is not
        // part of that sum.
        return String.format(
                "startRenderFrame=%.2fms  render-loop=%.2fms "
                        + "[descent=%.2fms(%d/f) shadow=%.2fms(%d/f) prework=%.2fms]  "
                        + "flush=%.2fms  (BBS-internal=%.2fms/frame, frames=%d)",
                startMs, loopMs, descMs, descPerFrame, shadMs, shadPerFrame,
                preMs, flushMs, startMs + loopMs, rf);
    }

    public static volatile boolean ENABLE_BINDLESS_TEXTURES = false;
    public static volatile long bindlessHandlesResident = 0;

    public static volatile boolean UPLOAD_THREAD_ENABLED = false;
    public static volatile long uploadThreadJobsCompleted = 0;
    public static volatile long uploadThreadBytesUploaded = 0;

    public static volatile boolean CROWD_USE_DEDICATED_POOL = false;
    public static volatile long entityWorkerJobsSubmitted = 0;
    public static volatile long entityWorkerJobsCompleted = 0;
    public static volatile long entityWorkerJobsFailed = 0;

    public static volatile boolean ENABLE_INDIRECT_MULTIDRAW = false;
    public static volatile long multiDrawCalls = 0;
    public static volatile long multiDrawCommandsConsolidated = 0;

    public static volatile boolean ENABLE_TEXTURE_ATLAS = false;
    public static volatile long atlasTilesUsed = 0;
    public static volatile long atlasLookupHits = 0;
    public static volatile long atlasOverflows = 0;

    public static volatile boolean ENABLE_ARMY_BAKE = false;

    /**
     * Sets the default army-bake byte cap to one third of the JVM's maximum heap, kept between 512
     * MiB and 6 GiB. Examples: a 4 GiB heap gives about 1365 MiB; a 1 GiB heap gives 341 MiB,
     * raised to 512 MiB; a 24 GiB heap gives 8 GiB, lowered to 6 GiB. If maxMemory reports
     * Long.MAX_VALUE, meaning no limit, the cap is 6 GiB.
     */
    private static long computeDefaultBakeCap() {
        long third = Runtime.getRuntime().maxMemory() / 3;
        long min = 512L * 1024 * 1024;
        long max = 6144L * 1024 * 1024;
        // Math.min applies the upper bound first and Math.max the lower one, so the result always
        // lies between the two bounds.
        return Math.max(min, Math.min(third, max));
    }

    /**
     * Worked out once, when the class is initialised, from the heap limit at that moment;
     * assigning a new value later replaces it.
     */
    public static volatile long ARMY_BAKE_MAX_BYTES = computeDefaultBakeCap();

    /**
     * Starts null; no default directory is chosen in this class.
     */
    public static volatile String ARMY_BAKE_CACHE_DIR = null;

    public static volatile boolean SKIP_BLOB_SHADOW = false;
    public static volatile long bbsShadowSkipped = 0;

    public static volatile boolean RENDER_LOOP_BYPASS_COMPARE = false;
    public static volatile long bypassCompareCount = 0;
    public static volatile long bypassCompareMismatches = 0;
    public static volatile double bypassCompareMaxDelta = 0;

    public static volatile boolean ENABLE_RENDER_LOOP_BYPASS = false;
    public static volatile long bypassFrames = 0;
    public static volatile long bypassReplays = 0;
    public static volatile long bypassFallbacks = 0;

    public static volatile boolean ENABLE_ANIMATOR_CONFIG_CACHE = true;
    /**
     * A throttle interval in milliseconds for the animator config cache, 500 by default.
     */
    public static volatile long ANIMATOR_CACHE_THROTTLE_MS = 500L;
    public static volatile long animatorResolveSkips = 0;

    public static volatile boolean ENABLE_PLAYBACK_SIM_DECOUPLE = false;
    public static volatile long bbstoolsRenderFrameId = 0;
    public static volatile long playbackTickSkips = 0;

    public static volatile boolean ENABLE_WORLD_TRANSFORM_BAKE = true;
    public static volatile long wtBakeHits = 0;
    public static volatile long wtBakeMisses = 0;
    public static volatile long wtBakeBytes = 0;
    public static volatile long wtBakeEvictions = 0;

    /**
     * A replay-count threshold, 64 by default, next to liveReplayCount, which starts at 0.
     */
    public static volatile int ARMY_REPLAY_THRESHOLD = 64;

    public static volatile int liveReplayCount = 0;

    public static volatile boolean ENABLE_SKIP_BAKED_PROPERTIES = true;
    public static volatile boolean crowdBakeComplete = false;
    /**
     * Starts at -1 and crowdBakeCompleteSize also at -1, while crowdBakeComplete starts false.
     */
    public static volatile long crowdBakeCompleteGen = -1;
    public static volatile int crowdBakeCompleteSize = -1;
    public static volatile boolean filmIsPlaying = false;
    public static volatile boolean ENABLE_SUSPEND_SAVE_WHILE_PLAYING = true;
    public static volatile long suspendedSaves = 0;
    public static volatile long skippedBakedProps = 0;
    public static volatile long bbstoolsLastBypassDrawFrame = -1;
    public static volatile boolean ENABLE_CACHE_LOADING_BAR = false;
    public static volatile int ARMY_BAKE_EXPECTED_TICKS = 200;

    public static volatile boolean ENABLE_BG_BAKE = false;
    /**
     * The background-bake per-frame tick count and the two ms-per-tick budgets below, 8 and 60,
     * are tuning values read elsewhere; applyFullStack turns ENABLE_BG_BAKE on or off but leaves
     * them.
     */
    public static volatile int BG_BAKE_TICKS_PER_FRAME = 200;
    public static volatile long bgBakeTicks = 0;
    public static volatile long bgBakeRestores = 0;
    public static volatile int bgBakeExpectedSample = 0;
    public static volatile long BG_BAKE_MS_PER_TICK = 8L;
    public static volatile long BG_BAKE_MS_PER_TICK_IDLE = 60L;

    public static volatile boolean ENABLE_BG_BAKE_DEDUP = true;
    public static volatile int bgBakeSignatureGroups = 0;
    public static volatile boolean bgBakeActive = false;
    public static volatile boolean bgBakeIdle = false;
    public static volatile long bgBakeBudgetMs = 0;
    public static volatile long bgBakeIdleSkips = 0;
    public static volatile int bgBakeUniqueData = 0;

    public static volatile long armyBakeHits = 0;
    public static volatile long armyBakeMisses = 0;
    public static volatile long armyBakeFrames = 0;
    public static volatile long armyBakeBytes = 0;
    public static volatile long armyBakeEvictions = 0;
    public static volatile long armyBakeUnique = 0;

    public static volatile boolean ENABLE_BAKE_HIDE_UNTIL_READY = true;
    public static volatile long hiddenUntilReady = 0;
    public static volatile boolean ENABLE_PICKER_SKIP_ANIMATE = true;
    public static volatile long pickerAnimateSkips = 0;
    public static volatile boolean ENABLE_STENCIL_PICK_THROTTLE = true;
    public static volatile long stencilPickSkips = 0;
    public static volatile boolean ENABLE_TIER2H_FASTPACK = true;
    public static volatile boolean ENABLE_EDITOR_UPDATE_THROTTLE = true;
    public static volatile long editorUpdateSkips = 0;
    public static volatile boolean ENABLE_REPLAY_INDEX_FAST = true;
    public static volatile long replayIndexFast = 0;
    public static volatile long replayIndexFallbacks = 0;

    public static volatile boolean ENABLE_CURRENT_ENTITY_CACHE = false;
    public static volatile long currentEntityCacheHits = 0;
    public static volatile long currentEntityCacheMisses = 0;

    public static volatile boolean ENABLE_BAKE_AUTO_REBAKE = false;
    public static volatile String currentReplayUuid = null;
    /**
     * editForceApplyUntilMs, editLiveUntilMs and the window below are millisecond values; the two
     * timestamps start at 0.
     */
    public static volatile long editForceApplyUntilMs = 0;
    public static volatile long bakeAutoRebakes = 0;
    public static volatile long BAKE_REBAKE_DEBOUNCE_MS = 400L;

    public static volatile boolean ENABLE_EDIT_LIVE = true;
    public static volatile long editLiveRenders = 0;
    public static volatile long editLiveUntilMs = 0;

    /** Window span in ms. Default 600ms. */
    public static volatile long EDIT_LIVE_WINDOW_MS = 600L;
    public static volatile long editLiveNativeFrames = 0;

    /**
     * Typed as Object and null at start; this class never inspects or dereferences it, and neither
     * does it for currentReplay below.
     */
    public static volatile Object currentEntityRef = null;
    public static volatile long editLiveSelectedSkips = 0;

    public static volatile long bypassSnapUs = 0;
    public static volatile long bypassMatUs = 0;
    public static volatile long bypassSubUs = 0;
    public static volatile long bypassFlushUs = 0;
    public static volatile long bypassCarveUs = 0;

    public static volatile boolean ENABLE_BYPASS_IDLE_SKIP = true;
    public static volatile long bypassIdleSkips = 0;

    /** Frame-to-frame reuse of bypass work.
     */
    public static volatile boolean ENABLE_BYPASS_WORK_REUSE = true;
    public static volatile long bypassWorkReuses = 0;

    /** Crowd-path GPU timing. Defaults ON. */
    public static volatile boolean ENABLE_GPU_TIMER = true;
    public static volatile long crowdGpuUs = 0;
    public static volatile boolean ENABLE_FRUSTUM_CULL = false;
    /**
     * A float radius, unlike REPLAY_FRUSTUM_BOX_RADIUS, which is a double.
     */
    public static volatile float FRUSTUM_CULL_RADIUS = 4.0f;
    public static volatile long frustumCulled = 0;

    public static volatile boolean ENABLE_CROWD_DRAW = true;

    public static volatile long updateEntitiesNsAccum = 0;
    public static volatile long updateEntitiesFrames = 0;

    public static volatile boolean ENABLE_PARK_SELECTED_ONLY_REAPPLY = true;
    public static volatile long parkSelectedReapplies = 0;

    public static volatile Object currentReplay = null;

    public static volatile long formRendererSkipCount = 0;
    public static volatile long distanceCullCount = 0;
    public static volatile long shadowCullCount = 0;
    public static volatile long onMorphFixCount = 0;
    public static volatile long onDemorphFixCount = 0;
    public static volatile long formRendererCallCount = 0;
    public static volatile long shadowPassDetectedCount = 0;
    public static volatile long lodBodyPartSkipCount = 0;

    /**
     * Prints the squared distances as blocks by taking their square roots, and %.0f rounds to a
     * whole number. Example: 4096 prints as 64, and a stored 1000 prints as 32 because its root is
     * about 31.6.
     */
    public static String dump() {
        return String.format(
                "distance_cull=%s  max=%.0f blocks  shadow_cull=%.0f blocks  skip_all_shadow=%s  lod=%s  lod_radius=%.0f blocks",
                ENABLE_DISTANCE_CULLING, Math.sqrt(MAX_RENDER_DISTANCE_SQ),
                Math.sqrt(SHADOW_CULLING_DISTANCE_SQ), SKIP_ALL_SHADOW_PASSES,
                ENABLE_LOD, Math.sqrt(LOD_DETAIL_RADIUS_SQ));
    }

    /**
     * Prints six of the eight counters that resetCounters clears; onMorphFixCount and
     * onDemorphFixCount are reset there but never shown here.
     */
    public static String stats() {
        return String.format(
                "form_calls=%d  shadow_detected=%d  shadow_skip=%d  "
                        + "dist_cull=%d  shadow_cull=%d  lod_bp_skip=%d",
                formRendererCallCount, shadowPassDetectedCount, formRendererSkipCount,
                distanceCullCount, shadowCullCount, lodBodyPartSkipCount);
    }

    /**
     * Zeroes only the form-renderer and culling counters listed here; the tier, bake, bypass and
     * frame-timing fields keep their values, and the last group is cleared by resetFrameTiming.
     */
    public static void resetCounters() {

        formRendererSkipCount = 0;
        distanceCullCount = 0;
        shadowCullCount = 0;
        onMorphFixCount = 0;
        onDemorphFixCount = 0;
        formRendererCallCount = 0;
        shadowPassDetectedCount = 0;
        lodBodyPartSkipCount = 0;
    }

    /**
     * Applies the full perf configuration.
     */
    public static void applyFullStack(boolean on) {
        // Each assignment is a separate volatile write, so a thread reading while this runs can
        // see some switches already changed and others not yet. Switches not named in this method,
        // such as ENABLE_LOD or the culling flags, keep their current values.
        ENABLE_FAST_PATH = on;
        ENABLE_FAST_PATH_RENDER = on;
        ENABLE_TIER2_GPU = on;
        ENABLE_TIER2_DRAW = on;

        ENABLE_TIER2_PARALLEL_SKIN = on;
        ENABLE_TIER2_PARALLEL_EMIT = on;
        // ENABLE_TIER2_MERGE, ENABLE_TIER2_MERGE_V2 and ENABLE_TIER2_PHASE_A_PARALLEL are written
        // false even when on is true, so calling applyFullStack(true) also turns them off if they
        // had been turned on by hand.
        ENABLE_TIER2_MERGE = false;
        ENABLE_TIER2_MERGE_V2 = false;
        ENABLE_TIER2_H = on;
        ENABLE_TIER2_PHASE_A_PARALLEL = false;

        // With on = false this also switches off SKIP_BLOB_SHADOW, the render-loop bypass, the
        // loading bar, background bake, incremental entities and the animator config cache; that
        // last one defaults to on.
        ENABLE_ARMY_BAKE = on;
        SKIP_BLOB_SHADOW = on;
        ENABLE_RENDER_LOOP_BYPASS = on;
        ENABLE_CACHE_LOADING_BAR = on;
        ENABLE_BG_BAKE = on;
        ENABLE_ANIMATOR_CONFIG_CACHE = on;
        ENABLE_INCREMENTAL_ENTITIES = on;

        ENABLE_TIER3_POOLS = on;

        // ENABLE_PARALLEL_ANIMATOR defaults to on, so applyFullStack(false) is the only call in
        // this class that turns it off.
        ENABLE_PARALLEL_ANIMATOR = on;
    }

}
