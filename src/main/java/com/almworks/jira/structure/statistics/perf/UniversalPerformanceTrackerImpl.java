/*
 * Gathers three kinds of statistics: binned event counts, global true/false ratios, and per-name
 * aggregates fed by closed frames. Each thread keeps a stack of open frames. A new frame is
 * attached to the innermost one and pushed. Its close callback pops it, records its counters and
 * time info into the node for its name, and then runs the caller's action. Because the callback
 * uses the closing thread's stack, frames must be closed on their own thread, innermost first.
 * ping stores a resetting snapshot in a circular buffer, and getLastSnapshots adds a fresh
 * non-resetting one.
 */
package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.statistics.BinUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.perfstats.CircularBuffer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniversalPerformanceTrackerImpl implements UniversalPerformanceTracker {

    private static final Logger logger = LoggerFactory.getLogger(UniversalPerformanceTrackerImpl.class);

    private final CircularBuffer<PerformanceSnapshot> myLastSnapshots;
    /**
     * One statistics object per bin of each event, created on first count.
     */
    private final ConcurrentMap<PerformanceEvent, List<DoubleStatistics>> myCountStatistics = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, RatioCounter> myGlobalRatios = new ConcurrentHashMap<>();
    /**
     * Every frame, nested or not, records into the node for its own name.
     */
    private final ConcurrentMap<String, AggregatedStatisticsNode> myRootNodes = new ConcurrentHashMap<>();
    /**
     * Open frames of the current thread. The last element is the innermost.
     */
    private final ThreadLocal<Deque<TrackerFrameImpl>> myFrames = ThreadLocal.withInitial(ArrayDeque::new);
    private final StructureStatisticsManager myStatisticsManager;

    public UniversalPerformanceTrackerImpl(StructureStatisticsManager statisticsManager, int lastSnapshotsCount) {
        myStatisticsManager = statisticsManager;
        myLastSnapshots = new CircularBuffer<>(lastSnapshotsCount);
    }

    @Override
    public void count(@NotNull PerformanceEvent stat) {
        count(stat, 1);
    }

    @Override
    public void count(@NotNull PerformanceEvent stat, int count) {
        List<DoubleStatistics> stats = myCountStatistics.computeIfAbsent(stat, UniversalPerformanceTrackerImpl::initStatsForEvent);
        // The count both picks the bin and is the value recorded, so count(stat, 5) records 5 in
        // the bin that holds 5.
        stats.get(BinUtil.findBinIndex(count, stat.getBins())).record(count);
    }

    private static List<DoubleStatistics> initStatsForEvent(PerformanceEvent ev) {
        int size = BinUtil.getBinArrayLength(ev.getBins());
        DoubleStatistics[] stats = Stream.generate(DoubleStatistics::new).limit(size).toArray(DoubleStatistics[]::new);
        // The list size is fixed at the bin count, which buildSnapshot relies on when it indexes
        // the bins.
        return new CopyOnWriteArrayList<>(stats);
    }

    @Override
    public void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
        // Uses the same key scheme as frame ratios, but these are shared by every thread and
        // frame.
        myGlobalRatios.computeIfAbsent(RatioCounter.buildKey(prefix, trueValue, falseValue),
            k -> new RatioCounter(trueValue, falseValue)).count(value);
    }

    @Override
    @NotNull
    public TrackerFrame frame(@NotNull String name, @Nullable Consumer<TrackerFrame> afterCloseAction) {
        // The node is looked up once here and captured by the callback below.
        AggregatedStatisticsNode node = myRootNodes.computeIfAbsent(name, k -> new AggregatedStatisticsNode());
        Consumer<TrackerFrameImpl> onCloseAction = closedFrame -> {
            Deque<TrackerFrameImpl> threadFrames = myFrames.get();
            // The frame is popped only when it is the innermost. On a mismatch the stack is left
            // as is, and the counters are still recorded.
            if (threadFrames.getLast().assertSameFrame(closedFrame)) {
                threadFrames.removeLast();
            }
            if (threadFrames.isEmpty()) {
                // Dropping the thread-local when the stack is empty leaves no deque attached to
                // the thread.
                myFrames.remove();
            }
            // The frame has already marked itself closed, so its getters' asserts hold here.
            for (Map.Entry<String, Double> e : closedFrame.getCounters().entrySet()) {
                node.record(e.getKey(), e.getValue());
            }
            node.recordTimeInfo(closedFrame.getTimeInfo());
            if (afterCloseAction != null) {
                afterCloseAction.accept(closedFrame);
            }
        };

        Deque<TrackerFrameImpl> frames = myFrames.get();
        TrackerFrameImpl frame = new TrackerFrameImpl(name, onCloseAction);
        // Nesting follows the calling thread's stack only, so a frame opened on another thread
        // becomes a root there.
        if (!frames.isEmpty()) {
            TrackerFrameImpl parentFrame = frames.getLast();
            parentFrame.addNestedFrame(frame);
        }
        frames.addLast(frame);
        return frame;
    }

    @Override
    public synchronized boolean ping(long now) {
        try {
            myLastSnapshots.add(buildSnapshot(true));
        } catch (Exception e) {
            logger.error("Unknown error while attributes statistics dumping", e);
        }
        return true; // keep alive anyway
    }

    private synchronized PerformanceSnapshot buildSnapshot(boolean reset) {
        // TreeMaps give output sorted by name.
        Map<String, AggregatedStatisticsNode.Snapshot> rootNodes = new TreeMap<>();
        for (Map.Entry<String, AggregatedStatisticsNode> e : myRootNodes.entrySet()) {
            String name = e.getKey();
            AggregatedStatisticsNode.Snapshot rootFrameStat = e.getValue().takeSnapshot(reset);
            rootNodes.put(name, rootFrameStat);
        }

        Map<String, RatioCounter.FullSnapshot> globalRatios = new TreeMap<>();
        for (Map.Entry<String, RatioCounter> e : myGlobalRatios.entrySet()) {
            String name = e.getKey();
            RatioCounter.FullSnapshot globalRatioStat = e.getValue().takeSnapshot(reset);
            globalRatios.put(name, globalRatioStat);
        }

        // Events are ordered by their name().
        Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> countStatistics =
            new TreeMap<>(Comparator.comparing(PerformanceEvent::name));

        for (Map.Entry<PerformanceEvent, List<DoubleStatistics>> e : myCountStatistics.entrySet()) {
            PerformanceEvent event = e.getKey();
            // The bin count is worked out the same way as in initStatsForEvent, so every index
            // exists in the list.
            int binArrayLength = BinUtil.getBinArrayLength(event.getBins());
            List<DoubleStatistics.FullSnapshot> stats = new ArrayList<>(binArrayLength);
            countStatistics.put(event, stats);

            for (int i = 0; i < binArrayLength; i++) {
                DoubleStatistics.FullSnapshot eventCounterStat = e.getValue().get(i).takeSnapshot(reset);
                stats.add(eventCounterStat);

                // Only resetting snapshots report events with a prefix and a non-null window. Empty
                // name parts are skipped, so prefix "p", event "E" and bin "b" give "p.E.b".
                if (reset && event.getAppsupportPrefix() != null && eventCounterStat.getWindow() != null) {
                    String binName = BinUtil.getBinName(i, event.getBins());
                    String feature = Stream.of(event.getAppsupportPrefix(), event.name(), binName)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.joining("."));

                    // The window's count is sent under the joined feature name.
                    myStatisticsManager.addTotalCountAsync(feature, eventCounterStat.getWindow().getCount());
                }
            }
        }
        // The timestamp is taken after all the counters are read, in the system's default zone.
        LocalDateTime snapshotTime = LocalDateTime.now(ZoneId.systemDefault());
        return new PerformanceSnapshot(snapshotTime, rootNodes, globalRatios, countStatistics);
    }

    @NotNull
    @Override
    public List<PerformanceSnapshot> getLastSnapshots() {
        List<PerformanceSnapshot> result = new ArrayList<>(myLastSnapshots.getElements());
        // Built with reset false, unlike the buffered snapshots from ping, and put at the end of
        // the list.
        result.add(buildSnapshot(false));
        return result;
    }
}
