/*
 * Runs OpenGL buffer uploads and arbitrary GL jobs on a daemon worker thread that owns a hidden
 * GLFW window sharing objects with the main window, or inline on the caller when the feature is
 * off or not started. initOnClient creates the window and starts workerLoop. The submit methods
 * either run the job at once or offer an UploadJob to a lock-free queue that the worker polls. The
 * worker makes the shared context current and runs each job, calling glFinish after buffer
 * uploads. It updates both the instance counters and BBSPerfConfig, and posts completion callbacks
 * to the render thread. shutdown clears running and joins, and the worker destroys the window
 * itself once its loop exits.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;
import com.norraria.bbstools.debug.RollingHistogram;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated worker thread that owns a hidden GLFW window whose context is shared with the
 * main window, used for buffer uploads.
 *
 * <p><b>Driver-bug isolation</b>: the worker thread wraps every job in {@code try/catch
 * (Throwable)} so a driver-side glitch never crashes the render thread.</p>
 *
 * <p>While {@link #ENABLED} is {@code false} or the thread is not initialised, jobs run
 * inline on the calling thread.</p>
 */
public final class BBSUploadThread implements IFeatureDebugger {

    /**
     * The constructor is private, so INSTANCE is the single object; it carries the statistics
     * counters and serves as the debugger entry.
     */
    private BBSUploadThread() {}

    public static final BBSUploadThread INSTANCE = new BBSUploadThread();
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/upload-thread");

    /**
     * Computed once at class load; in this class it is only reported in logs and status output.
     */
    private static final boolean OS_IS_WINDOWS = System.getProperty("os.name", "")
        .toLowerCase().contains("win");

    /**
     * Checked on every submit, so toggling it reroutes new jobs at once; jobs already queued still
     * run on the worker while running is true.
     */
    public static volatile boolean ENABLED = false;

    private static volatile boolean initialized = false;
    private static volatile long uploadWindow = 0L;
    private static volatile Thread workerThread;
    private static volatile boolean running = false;

    /**
     * Unbounded; any thread may offer, and only the worker thread polls.
     */
    private static final ConcurrentLinkedQueue<UploadJob> queue = new ConcurrentLinkedQueue<>();

    /**
     * A job is either a raw GL runnable (rawGl set, vbo 0, data null) or a buffer upload (rawGl
     * null); the worker tests rawGl first.
     */
    public static final class UploadJob {
        final int vbo;
        final long offset;
        final ByteBuffer data;
        final Runnable rawGl;
        final Runnable onComplete;

        UploadJob(int vbo, long offset, ByteBuffer data, Runnable rawGl, Runnable onComplete) {
            this.vbo = vbo;
            this.offset = offset;
            this.data = data;
            this.rawGl = rawGl;
            this.onComplete = onComplete;
        }
    }

    public final AtomicLong jobsExecuted = new AtomicLong();
    public final AtomicLong driverErrors = new AtomicLong();
    public final AtomicLong bytesUploaded = new AtomicLong();
    public final RollingHistogram jobLatency = new RollingHistogram(1024);

    /**
     * Synchronized with shutdown and the worker's failure cleanup so setup and teardown cannot
     * interleave. Returns true if already initialised, and false on a zero handle or any failure,
     * forcing ENABLED off.
     */
    public static synchronized boolean initOnClient(long mainWindowHandle) {
        if (initialized) return true;
        if (mainWindowHandle == 0L) {
            LOG.warn("initOnClient called with NULL main-window handle — aborting");
            return false;
        }
        try {
            // Hidden window sharing the main window's GL objects.
            GLFW.glfwDefaultWindowHints();
            // Resetting to defaults first keeps hints set earlier from applying to this window;
            // only visibility is changed.
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            // The last argument is the share window, so buffers created in either context are
            // usable in the other; the 64x48 size does not matter because the window is never
            // shown.
            uploadWindow = GLFW.glfwCreateWindow(
                64,
                48,
                "BBSTools-Upload",
                0L,
                mainWindowHandle);
            if (uploadWindow == 0L) {
                LOG.warn("glfwCreateWindow(shared) returned NULL — upload thread disabled");
                ENABLED = false;
                return false;
            }
            // running is set before start so the loop does not exit at once; initialized is set
            // last, so submit stays inline until the thread exists.
            running = true;
            workerThread = new Thread(BBSUploadThread::workerLoop, "BBSTools-Upload");
            workerThread.setDaemon(true);
            workerThread.start();
            initialized = true;
            LOG.info(
                "BBSTools-Upload thread up — hidden shared GLFW window=0x{} (64x48), ENABLED={}, os.windows={}",
                Long.toHexString(uploadWindow),
                ENABLED,
                OS_IS_WINDOWS);
            return true;
        } catch (Throwable t) {
            LOG.warn("BBSUploadThread init failed — falling back to inline upload: {}", t.toString(), t);
            ENABLED = false;
            return false;
        }
    }

    /**
     * Inline path: the upload happens on the calling thread, which needs a current GL context, and
     * onComplete runs before this returns. Queued path: onComplete later runs on the render
     * thread.
     */
    public static void submit(int vbo, long offset, ByteBuffer data, Runnable onComplete) {
        if (!ENABLED || !initialized) {
            doUploadInline(vbo, offset, data);
            INSTANCE.jobsExecuted.incrementAndGet();
            if (data != null) INSTANCE.bytesUploaded.addAndGet(data.remaining());
            BBSPerfConfig.uploadThreadJobsCompleted++;
            if (data != null) BBSPerfConfig.uploadThreadBytesUploaded += data.remaining();
            if (onComplete != null) onComplete.run();
            return;
        }
        queue.offer(new UploadJob(vbo, offset, data, null, onComplete));
    }

    /**
     * A null job is ignored. Queued jobs get vbo 0 and null data so the worker takes the rawGl
     * branch.
     */
    public void submit(Runnable glJob) {
        if (glJob == null) return;
        if (!ENABLED || !initialized) {
            glJob.run();
            jobsExecuted.incrementAndGet();
            return;
        }
        queue.offer(new UploadJob(0, 0L, null, glJob, null));
    }

    /**
     * Skips non-positive buffer ids and null data; on success the buffer is left bound to
     * GL_ARRAY_BUFFER.
     */
    private static void doUploadInline(int vbo, long offset, ByteBuffer data) {
        if (vbo <= 0 || data == null) return;
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, vbo);
        org.lwjgl.opengl.GL15.glBufferSubData(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, offset, data);
    }

    /**
     * The context must be made current on this thread, and capabilities created here, before any
     * GL call the jobs make.
     */
    private static void workerLoop() {
        try {
            org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(uploadWindow);
            GLCapabilities caps = GL.createCapabilities();
            LOG.info("BBSTools-Upload worker: context current, GL caps version OK ({} extensions)",
                caps == null ? "?" : "init");
        } catch (Throwable t) {
            // If the context cannot be made current, disable the thread. Worker exits.
            LOG.warn("Worker failed to make context current — disabling: {}", t.toString(), t);
            // Only new submits go inline after this; initialized is cleared so init can retry.
            ENABLED = false;
            // The lock waits if initOnClient still holds it, so initialized=false always lands
            // after init sets it true, letting a later init retry.
            running = false;
            synchronized (BBSUploadThread.class) {
                releaseWindow();
                initialized = false;
            }
            return;
        }

        // An empty queue costs a 1 ms sleep per poll, which bounds idle CPU use at the price of up
        // to about 1 ms extra latency.
        while (running) {
            UploadJob job = queue.poll();
            if (job == null) {
                try { Thread.sleep(1); } catch (InterruptedException ignored) {}
                continue;
            }
            // The timing covers glFinish and, for a throwing job, the 10 ms backoff in the catch,
            // so a failed job records at least about 10 ms.
            long t0 = System.nanoTime();
            try {
                if (job.rawGl != null) {
                    job.rawGl.run();
                } else if (job.vbo > 0 && job.data != null) {
                    org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, job.vbo);
                    org.lwjgl.opengl.GL15.glBufferSubData(
                        org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, job.offset, job.data);
                    // Wait for the upload to finish before reporting completion.
                    org.lwjgl.opengl.GL11.glFinish();
                    INSTANCE.bytesUploaded.addAndGet(job.data.remaining());
                    BBSPerfConfig.uploadThreadBytesUploaded += job.data.remaining();
                }
                INSTANCE.jobsExecuted.incrementAndGet();
                BBSPerfConfig.uploadThreadJobsCompleted++;
                // Posted only after glFinish, so the render thread sees finished data; a job that
                // throws never runs its callback.
                if (job.onComplete != null) {
                    runOnRenderThread(job.onComplete);
                }
            } catch (Throwable t) {
                // Never let a worker-thread glitch crash the render thread. Log + continue.
                INSTANCE.driverErrors.incrementAndGet();
                LOG.warn("Upload job threw on worker (driver error?): {}", t.toString(), t);
                // Backoff so a wedged driver doesn't busy-loop.
                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            }
            long elapsed = System.nanoTime() - t0;
            INSTANCE.jobLatency.record(elapsed);
        }

        // Cleanup on shutdown.
        releaseWindow();
    }

    /**
     * Always called on the worker thread, where the context is current, so detaching it before
     * destroying the window is valid.
     */
    private static void releaseWindow() {
        try {
            org.lwjgl.glfw.GLFW.glfwMakeContextCurrent(0L);
            if (uploadWindow != 0L) {
                org.lwjgl.glfw.GLFW.glfwDestroyWindow(uploadWindow);
                uploadWindow = 0L;
            }
        } catch (Throwable t) {
            LOG.warn("Worker cleanup error: {}", t.toString());
        }
    }

    // Hands the callback to the Minecraft client's render thread via reflection.
    private static void runOnRenderThread(Runnable r) {
        // The client class is looked up at runtime; if any step fails, the callback runs on the
        // worker thread instead.
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
            Object instance = mc.getMethod("getInstance").invoke(null);
            mc.getMethod("execute", Runnable.class).invoke(instance, r);
        } catch (Throwable t) {
            // Run inline as a fallback.
            LOG.warn("runOnRenderThread reflection failed; running inline: {}", t.toString());
            r.run();
        }
    }

    /**
     * Waits at most 2 s; the worker only notices running=false after its current job or sleep.
     * initialized is cleared even if the join times out.
     */
    public static synchronized void shutdown() {
        if (!initialized) return;
        running = false;
        try {
            if (workerThread != null) workerThread.join(2000);
        } catch (InterruptedException ignored) {}
        initialized = false;
        LOG.info("BBSTools-Upload thread shut down");
    }

    // ----- IFeatureDebugger -----

    @Override public String getName() { return "upload-thread"; }
    @Override public boolean isEnabled() { return ENABLED; }
    /**
     * Only flips the routing flag; it does not start the worker, so enabling before initOnClient
     * keeps jobs inline.
     */
    @Override public void setEnabled(boolean v) { ENABLED = v; }
    @Override public int priority() { return 70; }

    /**
     * Reads the volatile fields without taking the class lock, so values can be mid-update during
     * init or shutdown.
     */
    @Override
    public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(ENABLED).append('\n');
        sb.append("initialized=").append(initialized).append('\n');
        sb.append("os.windows=").append(OS_IS_WINDOWS).append('\n');
        sb.append("uploadWindow=0x").append(Long.toHexString(uploadWindow)).append('\n');
        sb.append("queueDepth=").append(queue.size()).append('\n');
    }

    /**
     * The counters here are the instance ones; BBSPerfConfig keeps its own copies.
     */
    @Override
    public void writeStats(StringBuilder sb) {
        sb.append("jobsExecuted=").append(jobsExecuted.get()).append('\n');
        sb.append("bytesUploaded=").append(bytesUploaded.get()).append('\n');
        sb.append("driverErrors=").append(driverErrors.get()).append('\n');
        sb.append("jobLatency: ");
        jobLatency.writeSummary(sb);
        sb.append('\n');
    }
}
