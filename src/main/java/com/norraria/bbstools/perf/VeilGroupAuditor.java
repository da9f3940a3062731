/*
 * Takes one snapshot per frame of how many replays were submitted and how many model groups they
 * fell into. It keeps the last frame's values for status and running totals for stats. A frame
 * whose replay-to-group ratio is under 5 while it has more than 50 replays counts as an alarm, and
 * a warning is logged at most once per five seconds.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * 「replay 数」と「Veil model group 数」の比を記録する audit ツール。
 *
 *   - ratio = replays_per_frame / model_groups_per_frame
 *   - ratio < 5 かつ replay が 50 を超える場合は dedup 未機能の疑いとして警告を出す
 */
public final class VeilGroupAuditor implements IFeatureDebugger {
    public static final VeilGroupAuditor INSTANCE = new VeilGroupAuditor();

    /** フレームごとの snapshot の累積 */
    public final AtomicLong replaysSubmitted = new AtomicLong();
    public final AtomicLong groupCount = new AtomicLong();
    public final AtomicLong framesCounted = new AtomicLong();
    public final AtomicLong alarmCount = new AtomicLong();

    /** 前回フレームの snapshot (status 用) */
    public volatile long lastFrameReplays;
    public volatile long lastFrameGroups;
    public volatile double lastRatio;
    /**
     * Holds the System.nanoTime of the last logged warning and starts at 0.
     */
    public volatile long lastAlarmTickNs;

    private VeilGroupAuditor() {}

    /** フレームごとの replay 数と group 数を記録する。 */
    public void snapshot(int replaysThisFrame, int groupsThisFrame) {
        lastFrameReplays = replaysThisFrame;
        lastFrameGroups = groupsThisFrame;
        replaysSubmitted.addAndGet(replaysThisFrame);
        groupCount.addAndGet(groupsThisFrame);
        framesCounted.incrementAndGet();
        // Zero groups gives a ratio of 0, so a frame with more than 50 replays and no groups still
        // raises an alarm.
        double ratio = groupsThisFrame == 0 ? 0 : (double) replaysThisFrame / groupsThisFrame;
        lastRatio = ratio;
        // ratio < 5 かつ replay が一定数ある → dedup 未機能の疑い（警告は 5 秒に 1 回まで）
        if (ratio < 5.0 && replaysThisFrame > 50) {
            alarmCount.incrementAndGet();
            long now = System.nanoTime();
            // alarmCount counts every alarming frame, but only a frame more than 5,000,000,000 ns
            // after the previous logged one produces a log line.
            if (now - lastAlarmTickNs > 5_000_000_000L) {
                lastAlarmTickNs = now;
                LoggerFactory.getLogger("bbstools/veil-audit")
                    .warn("VeilGroupAuditor: dedup looks broken — replays={} groups={} ratio={} (threshold 5.0). "
                        + "Different replays may be using unique (model, texture) combos instead of sharing.",
                        replaysThisFrame, groupsThisFrame, String.format("%.2f", ratio));
            }
        }
    }

    @Override public String getName() { return "veil-audit"; }
    @Override public int priority() { return 50; }
    @Override public void writeStatus(StringBuilder sb) {
        sb.append("lastFrame: replays=").append(lastFrameReplays)
          .append(" groups=").append(lastFrameGroups)
          .append(" ratio=").append(String.format("%.2f", lastRatio)).append('\n');
        sb.append("framesCounted=").append(framesCounted.get()).append('\n');
        sb.append("alarmCount=").append(alarmCount.get()).append('\n');
    }
    @Override public void writeStats(StringBuilder sb) {
        long frames = framesCounted.get();
        sb.append("totalReplays=").append(replaysSubmitted.get()).append('\n');
        sb.append("totalGroups=").append(groupCount.get()).append('\n');
        if (frames > 0) {
            // Integer division truncates the averages, e.g. 250 replays over 3 frames prints 83.
            sb.append("avgReplaysPerFrame=").append(replaysSubmitted.get() / frames).append('\n');
            sb.append("avgGroupsPerFrame=").append(groupCount.get() / frames).append('\n');
        }
    }
}
