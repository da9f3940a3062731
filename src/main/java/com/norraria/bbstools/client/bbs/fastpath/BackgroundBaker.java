package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;

import io.netty.util.collection.IntObjectMap;

import java.util.List;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background pose pre-bake.
 *
 * <p>Each client tick it walks the live entity map of the active film and bakes
 * missing poses into {@link AnimationBakeCache} under a wall-clock budget.
 * Already-cached ticks are skipped, so it simply fills in whatever is missing;
 * playback then serves those ticks from the cache.
 *
 * <p>Errors thrown by a bake pass are caught and logged (throttled) so they never
 * escape into the client tick loop.
 */
public final class BackgroundBaker
{
    private BackgroundBaker()
    {}

    private static final org.joml.Matrix4f IDENTITY = new org.joml.Matrix4f();

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/bg-bake");

    /** The currently open film controller, set by the film panel lifecycle. */
    private static volatile BaseFilmController ACTIVE = null;

    // ---- deduplication state (per opened film; cleared by reset()) ----
    /** replay uuid -> bone-pose signature (resolved via the data fingerprint). */
    private static final java.util.Map<String, Object> UUID_SIG = new java.util.HashMap<>();
    /** replay data fingerprint -> bone-pose signature (replays with equal data animate identically). */
    private static final java.util.Map<String, Object> DATA_TO_SIG = new java.util.HashMap<>();
    /** replay uuid -> previously seen data fingerprint, to detect an edit of a
     *  replay it has already signed (so the stale signature can be dropped). */
    private static final java.util.Map<String, String> UUID_DATAHASH = new java.util.HashMap<>();
    /** replay uuid currently held in the live property-edit window. */
    private static String bbstools$editPendingUuid = null;
    private static long bbstools$editLastChangeMs = 0L;

    private static int cursor = 0;
    /** Sentinel: never equal to a real tick, so the first idle check is a "change". */
    private static int lastFilmTick = Integer.MIN_VALUE;
    /** Consecutive ticks the film tick has not advanced (saturating). */
    private static int stallTicks = 0;

    private static volatile boolean REGISTERED = false;
    /** Throttle for the {@code [bg-bake]} warnings so a persistent error is visible
     *  but does not flood the log. */
    private static long bbstools$lastErrMs = 0L;

    // ---- STABLE-STATE early exit ----
    // Once every entity's pose is fully cached AND the replay set has not
    // changed, per-tick work is pointless — until the data changes. These let
    // an idle, fully-baked scene skip the bake pass. Reset by reset(), by
    // dropping below the army threshold, or by an edit of the selected replay.
    private static boolean bbstools$bakedStable = false;
    private static int bbstools$stableCount = -1;
    private static Object bbstools$stableEntities = null;
    private static java.util.List<Job> bbstools$cachedJobs = null;
    private static Object bbstools$jobsCacheKey = null;
    private static int bbstools$jobsCacheSize = -1;

    /** Called from the BBS film panel once a film is opened. */
    public static void setActive(BaseFilmController filmController)
    {
        ACTIVE = filmController;
    }

    /** Drop memoized signatures for a fresh film session. */
    public static synchronized void reset()
    {
        UUID_SIG.clear();
        DATA_TO_SIG.clear();
        UUID_DATAHASH.clear();
        bbstools$bakedStable = false;       // re-validate the new film
        bbstools$stableCount = -1;
        bbstools$stableEntities = null;
        bbstools$cachedJobs = null;
        bbstools$jobsCacheKey = null;
        bbstools$jobsCacheSize = -1;
        bbstools$editPendingUuid = null;
        bbstools$editLastChangeMs = 0L;
        cursor = 0;
        lastFilmTick = Integer.MIN_VALUE;
        stallTicks = 0;
    }

    /** Register the idle-bake tick once. Idempotent. */
    public static void register()
    {
        if (REGISTERED) return;
        REGISTERED = true;

        ClientTickEvents.END_CLIENT_TICK.register((net.minecraft.client.Minecraft client) ->
        {
            // Flush any deferred replay-list refresh (see BulkDupeFlush).
            // No-op in the common case.
            try { BulkDupeFlush.flush(); } catch (Throwable ignored) {}
            // Let the controller run its own tick work first. If it reports that
            // it handled the tick, skip the bake pass this tick.
            BaseFilmController ctrl = ACTIVE;
            if (ctrl instanceof IIncrementalEntities ie)
            {
                try
                {
                    // true means the controller handled this tick, and the bake pass is skipped.
                    if (ie.bbstools$onClientTick())
                    {
                        return;
                    }
                }
                catch (Throwable t)
                {
                    // An unhandled throw here would kill the client tick loop.
                    // Throttled warn so a fault is visible.
                    long now = System.currentTimeMillis();
                    // The 5-second throttle timestamp is shared with the tick() warning below, so
                    // together they log at most one warning per 5 s.
                    if (now - bbstools$lastErrMs > 5_000L)
                    {
                        bbstools$lastErrMs = now;
                        org.slf4j.LoggerFactory.getLogger("bbstools/bg-bake")
                            .warn("[bg-bake] onClientTick threw: {}", t.toString(), t);
                    }
                    // Fall through to the bake pass.
                }
            }
            // CRASH-RISK (escape): tick() poses and bakes live replays per
            // client tick; an uncaught throw (bad bone / mid-load entity) would
            // kill the client tick loop. Must stay a caught Throwable that only
            // skips the bake pass.
            try
            {
                tick();
            }
            catch (Throwable t)
            {
                long now = System.currentTimeMillis();
                if (now - bbstools$lastErrMs > 5_000L)
                {
                    bbstools$lastErrMs = now;
                    org.slf4j.LoggerFactory.getLogger("bbstools/bg-bake")
                        .warn("[bg-bake] tick threw (bake may stall): {}", t.toString(), t);
                }
            }
        });
    }

    /** One bakeable model entity. */
    private record Job(int index, Replay replay, IEntity entity, ModelFormRenderer renderer,
                        braridor.bbs_mod.cubic.ModelInstance instance, ModelForm form) {}

    private static void tick()
    {
        if (!BBSPerfConfig.ENABLE_BG_BAKE) return;

        BaseFilmController controller = ACTIVE;
        if (controller == null || controller.film == null) return;

        IntObjectMap<IEntity> entities = controller.getEntities();
        if (entities == null || entities.isEmpty()) return;

        List<Replay> replays = controller.film.replays.getList();
        if (replays == null || replays.isEmpty()) return;

        // Only the boosted "army" path bakes (the threshold is the gate). A
        // normal film leaves the bake systems untouched.
        if (replays.size() < BBSPerfConfig.ARMY_REPLAY_THRESHOLD)
        {
            // Below army: clear the bake cache and the crowd-bake flag.
            if (BBSPerfConfig.crowdBakeComplete || AnimationBakeCache.signatureGroups() > 0)
            {
                AnimationBakeCache.clear();
                BBSPerfConfig.crowdBakeComplete = false;
            }
            bbstools$bakedStable = false;
            BBSPerfConfig.bgBakeActive = false;
            return;
        }

        int camDur;
        // A camera whose duration cannot be computed counts as 0 ticks.
        try { camDur = controller.film.camera.calculateDuration(); }
        catch (Throwable ignore) { camDur = 0; }

        int liveTick = controller.getTick();
        // Maximum block and sky light, so baked poses do not depend on where the entity stands.
        int fullLight = net.minecraft.util.LightCoordsUtil.pack(15, 15);

        // STABLE-STATE early exit. Everything is baked AND the replay set is
        // unchanged since then -> per-tick work is pointless until something
        // changes.
        if (bbstools$bakedStable && replays.size() == bbstools$stableCount
            && entities == bbstools$stableEntities
            && System.currentTimeMillis() >= BBSPerfConfig.editLiveUntilMs)
        {
            // Still follow edits of the selected replay.
            bbstools$watchSelectedEdit(replays, entities);
            BBSPerfConfig.bgBakeIdleSkips += 1;
            BBSPerfConfig.bgBakeActive = false;
            return;
        }

        // CACHED job list: rebuild when the entity map or its size changes, or when
        // a job's form, renderer or model changed; otherwise reuse.
        List<Job> jobs;
        // The list is rebuilt when the map reference or its size differs, or when any cached
        // job no longer matches its entity's current form, renderer or model instance.
        if (bbstools$cachedJobs != null && entities == bbstools$jobsCacheKey
            && bbstools$jobsCacheSize == entities.size()
            && bbstools$jobsValid(bbstools$cachedJobs))
        {
            jobs = bbstools$cachedJobs;
        }
        else
        {
            jobs = new java.util.ArrayList<>(entities.size());
            for (java.util.Map.Entry<Integer, IEntity> e : entities.entrySet())
            {
                IEntity entity = e.getValue();
                int i = e.getKey();

                // Entity keys are replay indices. Keys outside the replay list are skipped.
                if (entity == null || i < 0 || i >= replays.size()) continue;
                Replay replay = replays.get(i);
                if (replay == null || replay.actor.get()) continue;      // skip actor

                Form form = entity.getForm();
                if (!(form instanceof ModelForm mf)) continue;
                Object r = FormUtilsClient.getRenderer(form);
                if (!(r instanceof ModelFormRenderer mr)) continue;
                braridor.bbs_mod.cubic.ModelInstance inst = mr.getModel();
                if (inst == null || !(inst.model instanceof Model)) continue;

                jobs.add(new Job(i, replay, entity, mr, inst, mf));
            }
            bbstools$cachedJobs = jobs;
            bbstools$jobsCacheKey = entities;
            bbstools$jobsCacheSize = entities.size();
        }

        int n = jobs.size();
        // Must come before the cursor modulo below, which divides by n.
        if (n == 0) return;

        // Follow edits of the selected replay: when its data fingerprint changes,
        // drop its bake binding and signature and keep it live for the edit window.
        if (BBSPerfConfig.ENABLE_EDIT_LIVE)
        {
            long now = System.currentTimeMillis();
            String curUuid = BBSPerfConfig.currentReplayUuid;
            if (curUuid != null)
            {
                for (int ji = 0; ji < n; ji++)
                {
                    Job job = jobs.get(ji);
                    String u = null;
                    try { u = job.replay.uuid.get(); } catch (Throwable ignore) {}
                    if (u == null || !curUuid.equals(u)) continue;

                    String h = bbstools$dataHash(job.replay);
                    // put returns the previous fingerprint. null means a first sighting, which
                    // only records the baseline and never counts as an edit.
                    String prev = UUID_DATAHASH.put(curUuid, h);
                    if (prev != null && !prev.equals(h))
                    {
                        try { AnimationBakeCache.unbind(job.entity); } catch (Throwable ignore) {}
                        try { WorldTransformCache.invalidateEntity(job.entity); } catch (Throwable ignore) {}
                        UUID_SIG.remove(curUuid);
                        BBSPerfConfig.editLiveUntilMs = now + BBSPerfConfig.EDIT_LIVE_WINDOW_MS;
                        bbstools$editLastChangeMs = now;
                        BBSPerfConfig.bakeAutoRebakes += 1;
                        bbstools$bakedStable = false;
                    }
                    // Only the first job with the selected uuid is checked.
                    break;
                }
            }
        }

        boolean dedup = BBSPerfConfig.ENABLE_BG_BAKE_DEDUP;

        // Adaptive cadence: count consecutive ticks the film tick has not moved.
        int filmTick = controller.getTick();
        // On the first call lastFilmTick is Integer.MIN_VALUE, so this takes the "changed" branch
        // and resets stallTicks.
        if (filmTick == lastFilmTick)
        {
            // Saturates at 1000 so a long pause cannot overflow the counter. Only the >= 2 test
            // below reads it.
            if (stallTicks < 1000) stallTicks++;
        }
        else
        {
            stallTicks = 0;
            lastFilmTick = filmTick;
        }
        // Idle = paused or the film tick has stalled for 2+ ticks; idle gets the
        // larger budget.
        boolean idle = controller.paused || stallTicks >= 2;
        // Floors the budget at 1 ms, so a zero or negative config still gives a usable deadline.
        long budgetMs = Math.max(1, idle
            ? BBSPerfConfig.BG_BAKE_MS_PER_TICK_IDLE : BBSPerfConfig.BG_BAKE_MS_PER_TICK);
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;

        BBSPerfConfig.bgBakeActive = true;
        BBSPerfConfig.bgBakeIdle = idle;
        BBSPerfConfig.bgBakeBudgetMs = budgetMs;
        BBSPerfConfig.bgBakeUniqueData = DATA_TO_SIG.size();

        // Wraps the cursor back into [0, n) even when it has gone negative, because Java's % keeps
        // the sign. Example: cursor = -1, n = 4 gives ((-1 % 4) + 4) % 4 = 3. The n == 0 return
        // above keeps this from dividing by zero.
        int start = ((cursor % n) + n) % n;
        java.util.List<Job> touched = new java.util.ArrayList<>();
        java.util.HashSet<Object> bakedSigs = dedup ? new java.util.HashSet<>() : null;

        // SIGNATURE-FILTERED bake: replays sharing a signature are bound to one
        // shared bake, so each unique signature is baked only once per pass.
        int nCursor = 0;        // jobs scanned this slice
        boolean sawUnbaked = false;
        // The deadline is checked before each job. A budget already spent scans no job at all, and
        // then only the cursor moves.
        for (int off = 0; off < n && System.nanoTime() < deadline; off++)
        {
            Job job = jobs.get((start + off) % n);

            // The cursor is left on the last job scanned, so the cursor++ after the loop makes the
            // next pass start just past it. Example: n = 10, start = 3 and the budget runs out at
            // off = 4, so cursor becomes 7 and then 8. A full pass ends at start + n and wraps
            // back to start.
            cursor = start + off;
            nCursor++;

            // Never bake the replay that is being edited while the edit window is open.
            if (BBSPerfConfig.currentReplayUuid != null
                && java.lang.System.currentTimeMillis() < BBSPerfConfig.editLiveUntilMs)
            {
                // CRASH-RISK (escape): must stay guarded — replay.uuid may be
                // disposed/stale; one null here must not throw into the tick.
                try { if (BBSPerfConfig.currentReplayUuid.equals(job.replay.uuid.get())) continue; }
                catch (Throwable ignore) {}
            }

            int expected = ReplayBakeUtil.expectedTicks(job.replay, camDur);

            Object sig = null;
            if (dedup)
            {
                String uuid = job.replay.uuid.get();
                sig = uuid != null ? UUID_SIG.get(uuid) : null;
                if (sig == null)
                {
                    // data fingerprint hash + measured bone signature (cached per FP
                    // so equal-data replays sample once)
                    String fp = bbstools$dataHash(job);
                    sig = DATA_TO_SIG.get(fp);
                    if (sig == null)
                    {
                        sig = bbstools$boneSignature(job, expected, fullLight);
                        DATA_TO_SIG.put(fp, sig);
                        // Measuring the bone signature poses the entity at other ticks, so it is
                        // queued in touched to get its live pose restored below.
                        touched.add(job);
                    }
                    if (uuid != null) UUID_SIG.put(uuid, sig);
                }
                // Every replay references the shared bake regardless.
                AnimationBakeCache.bind(job.entity, sig);
                // bakedSigs is non-null whenever dedup is on. A signature already finished or
                // worked on this pass is not baked again for a sibling replay, which stays bound
                // to the shared bake.
                if (bakedSigs.contains(sig)) continue;
            }

            // Find the first missing tick. Once EVERY tick is cached (-1) there is
            // nothing to do for this entity.
            int first = AnimationBakeCache.firstUncachedTick(job.entity, expected);
            // -1 means every tick in [0, expected) is cached.
            if (first < 0)
            {
                if (sig != null) bakedSigs.add(sig);
                continue;   // fully cached -> nothing for this replay
            }
            sawUnbaked = true;

            // Bake the missing ticks from the first uncached one onward, within budget.
            boolean any = false;
            for (int t = first; t < expected && System.nanoTime() < deadline; t++)
            {
                // Ticks after the first missing one may already be cached, so each one is checked
                // again.
                if (AnimationBakeCache.get(job.entity, t) != null) continue;
                bbstools$pose(job, t);
                FastPathBatch.Submission sub = new FastPathBatch.Submission(job.renderer, job.entity, job.instance,
                    job.form, IDENTITY, fullLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1, 0f, false);
                if (Tier2hInstancedDraw.bakeRecord(sub))
                {
                    BBSPerfConfig.bgBakeTicks += 1;
                    any = true;
                }
            }
            // Only entities that were actually posed for a bake need their live pose restored.
            if (any) touched.add(job);
            // Marks the signature as handled even when the budget stopped its bake partway. Other
            // replays sharing it are skipped for the rest of this pass, and the remaining ticks
            // are picked up on a later pass.
            if (sig != null) bakedSigs.add(sig);
        }
        cursor++;   // advance ONCE per tick

        // Expected span of the first touched replay.
        BBSPerfConfig.bgBakeExpectedSample = touched.isEmpty() ? BBSPerfConfig.bgBakeExpectedSample
            : ReplayBakeUtil.expectedTicks(touched.get(0).replay, camDur);
        BBSPerfConfig.bgBakeSignatureGroups = AnimationBakeCache.signatureGroups();

        // Restore the exact live pose for every entity we touched, so the next
        // frame's render reads the live bone state.
        for (Job j : touched)
        {
            // Runs after all baking, because baking and signature measuring leave the entity posed
            // at some other tick.
            bbstools$pose(j, j.replay.getTick(liveTick));
            BBSPerfConfig.bgBakeRestores += 1;
        }

        // Enter the stable state only once every job was scanned this pass,
        // nothing was unbaked or touched, and no edit is active. A new
        // replay/entity changes the count/map and leaves the stable state.
        if (nCursor >= n && !sawUnbaked && touched.isEmpty()
            && java.lang.System.currentTimeMillis() >= BBSPerfConfig.editLiveUntilMs)
        {
            bbstools$bakedStable = true;
            bbstools$stableCount = replays.size();
            bbstools$stableEntities = entities;
        }
    }

    /** True while every cached job still matches its entity's form, renderer and model. */
    private static boolean bbstools$jobsValid(List<Job> jobs)
    {
        for (Job j : jobs)
        {
            Form form = j.entity.getForm();
            if (form != j.form) return false;
            Object r = FormUtilsClient.getRenderer(form);
            if (r != j.renderer || j.renderer.getModel() != j.instance) return false;
        }
        return true;
    }

    /** Detect an edit of the selected replay and invalidate its bake so it
     *  renders live for the edit. */
    private static void bbstools$watchSelectedEdit(List<Replay> replays, IntObjectMap<IEntity> entities)
    {
        if (!BBSPerfConfig.ENABLE_EDIT_LIVE) return;
        String cur = BBSPerfConfig.currentReplayUuid;
        if (cur == null) return;
        for (int i = 0; i < replays.size(); i++)
        {
            Replay r = replays.get(i);
            if (r == null) continue;
            // CRASH-RISK (escape): must stay guarded — replay.uuid may be
            // disposed/stale; one null here must not throw into the tick.
            String u = null;
            try { u = r.uuid.get(); } catch (Throwable ignore) { continue; }
            if (u == null || !cur.equals(u)) continue;

            // Detect an edit by a DATA change (keyframes + form + properties +
            // looping = the fingerprint). The FIRST sighting only registers the
            // baseline (never an edit). Only a CHANGE to a fingerprint already
            // seen invalidates.
            String dh = bbstools$dataHash(r);
            String prevHash = UUID_DATAHASH.put(cur, dh);
            if (prevHash != null && !prevHash.equals(dh))
            {
                // Entity keys equal replay indices, so index i gives this replay's entity.
                IEntity ent = entities.get(i);
                if (ent != null)
                {
                    // CRASH-RISK (escape): unbind touches AnimationBakeCache;
                    // must stay guarded against a torn-down entity.
                    try { AnimationBakeCache.unbind(ent); } catch (Throwable ignore) {}
                }
                UUID_SIG.remove(cur);
                long now = java.lang.System.currentTimeMillis();
                BBSPerfConfig.editLiveUntilMs = now + BBSPerfConfig.EDIT_LIVE_WINDOW_MS;
                bbstools$editLastChangeMs = now;
                BBSPerfConfig.bakeAutoRebakes += 1;
                bbstools$bakedStable = false;             // re-validate idle rebake
            }
            // Stops at the first replay carrying the selected uuid.
            return;
        }
    }

    /** Data fingerprint of a job (replay data + model id), used for signature
     *  deduplication. */
    private static String bbstools$dataHash(Job job)
    {
        // Include the model id so two replays with identical keyframe DATA but a
        // DIFFERENT model never share a signature.
        String m = job.instance == null ? "" : String.valueOf(job.instance.id);
        // The " m=" suffix keeps the model id apart from the serialized data.
        return bbstools$dataHash(job.replay) + " m=" + m;
    }

    /** Data-only fingerprint of a replay: form + keyframes + properties + looping. */
    private static String bbstools$dataHash(Replay r)
    {
        // Each part is added only if it serializes. A part that throws is left out of the
        // fingerprint instead of failing the whole hash.
        braridor.bbs_mod.data.types.MapType map = new braridor.bbs_mod.data.types.MapType();
        // CRASH-RISK (escape): Form.toData walks the live form graph mid-tick —
        // a malformed form must not throw into the bake tick.
        try { braridor.bbs_mod.data.types.BaseType d = r.form.toData(); if (d != null) map.put("f", d); } catch (Throwable ignore) {}
        // CRASH-RISK (escape): same — keyframes.toData on a mid-edit replay
        // must not escape into the client tick.
        try { braridor.bbs_mod.data.types.BaseType d = r.keyframes.toData(); if (d != null) map.put("k", d); } catch (Throwable ignore) {}
        // CRASH-RISK (escape): properties.toData on a mid-edit replay must
        // not escape into the client tick.
        try { braridor.bbs_mod.data.types.BaseType d = r.properties.toData(); if (d != null) map.put("p", d); } catch (Throwable ignore) {}
        // CRASH-RISK (escape): reading r.looping mid-edit can throw — must
        // stay inside the bake-tick boundary.
        try { map.putInt("loop", r.looping.get()); } catch (Throwable ignore) {}
        return braridor.bbs_mod.data.DataToString.toString(map);
    }

    /**
     * MEASURED bone-geometry signature: pose the entity at five ticks spread
     * across its span and fingerprint the resulting bone transforms, together
     * with the model id. Cost: 5×(pose+extract) per unique data fingerprint,
     * on the client tick.
     */
    private static Object bbstools$boneSignature(Job job, int expected, int fullLight)
    {
        // Five sample ticks spread over the span. Example: expected = 100 gives {0, 25, 50, 75,
        // 99}. With expected <= 1, every sample is tick 0.
        int last = Math.max(1, expected);
        int[] ticks = {0, last / 4, last / 2, (3 * last) / 4, Math.max(0, last - 1)};

        java.util.List<float[]> snaps = new java.util.ArrayList<>();
        int total = 0;
        for (int t : ticks)
        {
            bbstools$pose(job, t);
            FastPathBatch.Submission sub = new FastPathBatch.Submission(
                job.renderer, job.entity, job.instance, job.form, IDENTITY, fullLight,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1, 0f, false);
            float[] snap = Tier2hInstancedDraw.extractFlat(sub);
            // A tick that yields no snapshot is skipped, so the concatenated array may be shorter
            // or even empty.
            if (snap != null)
            {
                snaps.add(snap);
                total += snap.length;
            }
        }
        float[] concat = new float[total];
        int off = 0;
        for (float[] s : snaps)
        {
            System.arraycopy(s, 0, concat, off, s.length);
            off += s.length;
        }
        return AnimationBakeCache.signatureOf(job.instance == null ? null : job.instance.id, concat);
    }

    /** Build a submission for a job at identity (matches extractFlat's usage). */
    @SuppressWarnings("unused") private static FastPathBatch.Submission bbstools$diagSub(Job j, int fl)
    {
        return new FastPathBatch.Submission(j.renderer, j.entity, j.instance, j.form, IDENTITY, fl,
            net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1, 0f, false);
    }

    /** Pose an entity at one tick. */
    private static void bbstools$pose(Job j, int t)
    {
        IEntity e = j.entity;
        e.setAge(t);
        e.update();
        // Set again after update(), so the form and keyframes below read age t whatever update()
        // did to it.
        e.setAge(t);

        Form form = e.getForm();
        if (form != null)
        {
            form.update(e);
            // CRASH-RISK (escape): resetProperties/applyProperties walk live
            // form+replay state on the bake tick; a mid-edit property must not
            // throw out of the tick.
            try
            {
                // Resetting first keeps property values from a previously posed tick from carrying
                // over into tick t.
                j.replay.properties.resetProperties(form);
                j.replay.properties.applyProperties(form, t);
            }
            catch (Throwable ignore) {}
        }
        // Keyframes are applied last, on top of the form update and properties.
        j.replay.keyframes.apply(t, e);
    }
}
