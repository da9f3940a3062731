package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;
import com.norraria.bbstools.debug.RollingHistogram;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BBS-owned worker pool for entity pose/bake jobs.
 *
 * <h2>Worker count</h2>
 *
 * <pre>
 *   workerCount = max(cores / 3, cores - 6)
 * </pre>
 *
 * clamped to 1..10, unless {@link #WORKER_COUNT_OVERRIDE} is positive.
 * See {@link #computeWorkerCount()}.
 *
 * <h2>API shape</h2>
 *
 * Submit a runnable via {@link #submit(Runnable)}, or a job that takes a
 * {@link BBSEntityBuildContext} via {@link #submitJob}; the pool's daemon
 * worker threads pick jobs from a single FIFO queue. Each worker holds a
 * reusable {@link BBSEntityBuildContext} that is reset before every job.
 *
 * <h2>Master gate</h2>
 *
 * The pool is gated by {@link BBSPerfConfig#CROWD_USE_DEDICATED_POOL}.
 * When off, submitted jobs run inline on the caller thread and no
 * worker threads are started.
 */
public final class BBSEntityWorkerPool implements IFeatureDebugger
{
    /** Singleton — the pool is global to the JVM. */
    public static BBSEntityWorkerPool getInstance()
    {
        // Always the same instance, created during class initialization; the constructor starts no
        // threads.
        return INSTANCE;
    }

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/worker-pool");

    public static final BBSEntityWorkerPool INSTANCE = new BBSEntityWorkerPool();

    /** Worker count override. Values {@code <= 0} use the formula. */
    public static volatile int WORKER_COUNT_OVERRIDE = -1;

    /** Shared FIFO job queue. */
    private final ConcurrentLinkedDeque<Runnable> jobQueue = new ConcurrentLinkedDeque<>();

    /** Guards lazy startup and is used to wake idle workers. */
    private final Object queueLock = new Object();

    private Thread[] workers;
    private BBSEntityBuildContext[] contexts;
    private volatile boolean started;
    private volatile boolean shutdown;

    /** Pool-local stats. */
    public final AtomicLong jobsCompleted = new AtomicLong();
    public final RollingHistogram jobLatency = new RollingHistogram(2048);

    private BBSEntityWorkerPool()
    {
    }

    /** Compute effective worker count — Sodium formula, clamped to 1..10. */
    static int computeWorkerCount()
    {
        // The override skips the clamp, so 64 here gives 64 workers.
        if (WORKER_COUNT_OVERRIDE > 0) return WORKER_COUNT_OVERRIDE;
        int cores = Runtime.getRuntime().availableProcessors();

        // Examples: 4 cores gives max(1, -2) = 1; 8 cores gives 2; 16 cores gives max(5, 10) = 10.
        int n = Math.max(cores / 3, cores - 6);

        // 1 or 2 cores yield 0 from the formula, raised to one worker.
        if (n < 1) n = 1;

        if (n > 10) n = 10;
        return n;
    }

    /** Start the workers (idempotent). Called lazily. */
    private void ensureStarted()
    {
        // Fast path without the lock; started is volatile and is set only after both arrays are
        // filled.
        if (started) return;

        synchronized (queueLock)
        {
            if (started) return;

            int n = computeWorkerCount();
            this.workers = new Thread[n];
            this.contexts = new BBSEntityBuildContext[n];

            for (int i = 0; i < n; i++)
            {
                final int wid = i;
                // Each context exists before its thread starts, so runWorker always finds a
                // non-null slot.
                contexts[i] = new BBSEntityBuildContext(wid);

                Thread t = new Thread(() -> runWorker(wid),
                    String.format("BBSEntity-Worker-%d", wid));
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                workers[i] = t;
                t.start();
            }
            // Set last, so a thread that sees true also sees workers and contexts.
            this.started = true;

            LOG.info("BBSEntityWorkerPool started with {} workers (Sodium formula: cores={})",
                n, Runtime.getRuntime().availableProcessors());
        }
    }

    /** Submit a job. Runs synchronously on the caller thread
     *  when the master flag is off. */
    public void submit(Runnable job)
    {
        if (!BBSPerfConfig.CROWD_USE_DEDICATED_POOL)
        {
            // Exceptions from an inline Runnable reach the caller; only the worker loop and the
            // inline path of submitJob catch them.
            job.run();
            // Inline runs count as completed but never as submitted.
            BBSPerfConfig.entityWorkerJobsCompleted++;
            return;
        }
        ensureStarted();
        jobQueue.add(job);
        BBSPerfConfig.entityWorkerJobsSubmitted++;
        synchronized (queueLock)
        {
            // Notify under the lock wakes one waiting worker per queued job.
            queueLock.notify();
        }
    }

    /** Submit a job that takes a build context. */
    public static void submit(java.util.function.Consumer<BBSEntityBuildContext> job)
    {
        INSTANCE.submitJob(job);
    }

    public void submitJob(java.util.function.Consumer<BBSEntityBuildContext> job)
    {
        if (!BBSPerfConfig.CROWD_USE_DEDICATED_POOL)
        {
            // Fall-through: run inline with a one-shot context.
            try (BBSEntityBuildContext inline = new BBSEntityBuildContext(-1))
            {
                try { job.accept(inline); }
                catch (Throwable t)
                {
                    BBSPerfConfig.entityWorkerJobsFailed++;
                    LOG.warn("BBSEntityWorkerPool inline job threw: {}", t.toString());
                }
            }
            // Also reached after a caught failure, so an inline failure counts as both failed and
            // completed.
            BBSPerfConfig.entityWorkerJobsCompleted++;
            return;
        }
        ensureStarted();
        jobQueue.add(new CtxJob(job));
        BBSPerfConfig.entityWorkerJobsSubmitted++;
        synchronized (queueLock)
        {
            queueLock.notify();
        }
    }

    /** Inner wrapper — holds a Consumer; the worker runs it with its own context. */
    static final class CtxJob implements Runnable
    {
        final java.util.function.Consumer<BBSEntityBuildContext> consumer;
        CtxJob(java.util.function.Consumer<BBSEntityBuildContext> c) { this.consumer = c; }
        @Override public void run() { this.consumer.accept(null); }
    }

    /** Worker thread run loop. */
    private void runWorker(int wid)
    {
        BBSEntityBuildContext ctx = contexts[wid];
        while (!shutdown)
        {
            Runnable job = jobQueue.pollFirst();
            if (job == null)
            {
                synchronized (queueLock)
                {
                    // The emptiness check is made under the same lock that submit notifies on, so
                    // a job added after the poll above is never slept through.
                    if (jobQueue.isEmpty() && !shutdown)
                    {
                        // The timeout bounds idle sleep even when no notify comes.
                        try { queueLock.wait(20); } // 20ms idle poll
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            // Restores the interrupt flag and ends this worker.
                            return;
                        }
                    }
                }
                continue;
            }

            long start = System.nanoTime();
            try
            {
                // Reset before every job so state left by the previous job does not carry over.
                ctx.reset();
                if (job instanceof CtxJob) ((CtxJob) job).consumer.accept(ctx);
                else job.run();
                jobsCompleted.incrementAndGet();
                BBSPerfConfig.entityWorkerJobsCompleted++;
            }
            catch (Throwable t)
            {
                BBSPerfConfig.entityWorkerJobsFailed++;
                LOG.warn("BBSEntity-Worker-{} job threw: {}", wid, t.toString());
            }
            // Recorded for failed jobs too, and includes the reset time.
            jobLatency.record(System.nanoTime() - start);
        }
        if (ctx != null) ctx.close();
    }

    /** Signal the workers to stop and wake them. Queued jobs are
     *  not drained. */
    public void shutdown()
    {
        // Workers finish their current job, then leave the loop; jobs still queued are not run.
        this.shutdown = true;
        synchronized (queueLock) { queueLock.notifyAll(); }
    }

    /** Check that the pool is ready (CROWD_USE_DEDICATED_POOL on,
     *  started, not shutdown). Starts the pool if needed. */
    public static boolean isReady()
    {
        if (!BBSPerfConfig.CROWD_USE_DEDICATED_POOL)
        {
            return false;
        }
        // Checking readiness starts the worker threads as a side effect.
        INSTANCE.ensureStarted();
        // Once shutdown is set this stays false; started remains true, so ensureStarted will not
        // start new workers.
        return INSTANCE.started && !INSTANCE.shutdown
            && INSTANCE.workers != null && INSTANCE.workers.length > 0;
    }

    /* IFeatureDebugger. */

    @Override public String getName()
    {
        return "worker-pool";
    }

    @Override public int priority()
    {
        return 40;
    }

    @Override public boolean isEnabled()
    {
        return BBSPerfConfig.CROWD_USE_DEDICATED_POOL;
    }

    @Override public void setEnabled(boolean v)
    {
        BBSPerfConfig.CROWD_USE_DEDICATED_POOL = v;
    }

    @Override public void writeStatus(StringBuilder sb)
    {
        sb.append("CROWD_USE_DEDICATED_POOL=").append(BBSPerfConfig.CROWD_USE_DEDICATED_POOL).append('\n');
        sb.append("started=").append(started).append('\n');
        sb.append("workers=").append(workers == null ? 0 : workers.length).append('\n');
        sb.append("queueDepth=").append(jobQueue.size()).append('\n');
        sb.append("shutdown=").append(shutdown).append('\n');
        sb.append("(Tier 2a \u2014 Sodium-style per-thread bake pool. Default OFF.)\n");
    }

    @Override public void writeStats(StringBuilder sb)
    {
        sb.append("jobsSubmitted=").append(BBSPerfConfig.entityWorkerJobsSubmitted).append('\n');
        sb.append("jobsCompleted=").append(BBSPerfConfig.entityWorkerJobsCompleted).append('\n');
        sb.append("jobsFailed=").append(BBSPerfConfig.entityWorkerJobsFailed).append('\n');
        sb.append("jobLatency: ");
        jobLatency.writeSummary(sb);
        sb.append('\n');
    }
}
