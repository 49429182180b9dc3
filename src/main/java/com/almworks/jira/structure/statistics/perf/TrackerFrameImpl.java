/*
 * Keeps one measured unit of work: while open it sums named totals and counts true/false ratios,
 * and it hands time measurement to a TrackerFrameTimeInfoImpl built under the same name. The
 * methods that record data assert the frame is still open, and the getters assert it is closed, so
 * a frame's data is read only after close. On the first close, totals and ratio windows are put
 * into one map of doubles, and then the owner's callback runs. The owner fills in child frames
 * through addNestedFrame.
 */
package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.api.util.ConsiderateLogger;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrackerFrameImpl implements UniversalPerformanceTracker.TrackerFrame {
    private static final Logger logger = LoggerFactory.getLogger(TrackerFrameImpl.class);
    private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

    private final String myName;

    private final ZonedDateTime myStartTime;
    private final Map<String, Long> myTotals;
    private final Map<String, RatioCounter> myRatios;

    /**
     * Child frames that the tracker attaches when they open on this thread while this frame is
     * innermost. getNestedFrames returns this list itself, not a copy.
     */
    private final List<UniversalPerformanceTracker.TrackerFrame> myNestedFrames;

    /**
     * Recording methods assert it is false and getters assert it is true. close sets it first, so
     * a second close returns without doing anything.
     */
    private boolean myClosed;
    /**
     * Set by the owner and run only once, at the end of the first close.
     */
    private final Consumer<TrackerFrameImpl> myOnCloseAction;

    /**
     * The frame's own time node: the part methods delegate here, so the frame is the root of its
     * time tree.
     */
    private final TrackerFrameTimeInfoImpl myTrackerFramePartInfo;

    /**
     * Null until close builds it from the totals and ratios.
     */
    private Map<String, Double> myCounters;

    public TrackerFrameImpl(String name, Consumer<TrackerFrameImpl> onCloseAction) {
        myName = name;
        myOnCloseAction = onCloseAction;
        myTotals = new HashMap<>();
        myRatios = new HashMap<>();
        myClosed = false;
        // Wall-clock start for reporting. Elapsed time is measured separately with nanoTime inside
        // the time node.
        myStartTime = ZonedDateTime.now();
        myNestedFrames = new ArrayList<>();
        myTrackerFramePartInfo = new TrackerFrameTimeInfoImpl(name);
    }

    /**
     * Add nested frame. For trees of frames building
     *
     * @param nestedFrame nested frame for stored
     */
    void addNestedFrame(TrackerFrameImpl nestedFrame) {
        myNestedFrames.add(nestedFrame);
    }

    /**
     * Assert that frame is same with this not. For root frames list verification
     *
     * @param frame frame for compare
     * @return true if frame equals
     */
    boolean assertSameFrame(TrackerFrameImpl frame) {
        // The assert only fires when assertions are enabled. Otherwise a mismatch is logged and
        // false is returned, so the caller can leave its stack unchanged.
        assert frame == this : String.format("this: %s; frame: %s", this, frame);
        if (frame != this) {
            considerateLogger.warn(this.toString(), "not equals not " + frame);
            return false;
        }
        return true;
    }

    @Override
    public void addTotal(@NotNull String key, long value) {
        assert !myClosed : this;
        // Values under a key are summed: addTotal("x", 3) and then addTotal("x", 4) gives 7.
        // setTotal replaces the value instead.
        myTotals.merge(key, value, Long::sum);
    }

    @Override
    public void setTotal(@NotNull String key, long value) {
        assert !myClosed : this;
        myTotals.put(key, value);
    }

    @Override
    public void ratio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
        assert !myClosed : this;
        // Calls with the same prefix, true and false names share one counter under the built key.
        // The names passed on the first call are the ones kept.
        myRatios.computeIfAbsent(RatioCounter.buildKey(prefix, trueValue, falseValue),
            k -> new RatioCounter(trueValue, falseValue)).count(value);
    }

    @Override
    @NotNull
    public UniversalPerformanceTracker.TrackerFramePart measurePart(@NotNull String key) {
        return myTrackerFramePartInfo.measurePart(key);
    }

    @NotNull
    @Override
    public UniversalPerformanceTracker.TrackerFramePart measureUniquePart(@NotNull String key) {
        return myTrackerFramePartInfo.measureUniquePart(key);
    }

    @Override
    public void normalizeBy(@NotNull String key, long value) {
        // No open-check here, but the time node asserts its own open state.
        myTrackerFramePartInfo.normalizeBy(key, value);
    }

    @Override
    public void close() {
        if (myClosed) {
            return;
        }
        myClosed = true;
        try {
            // The frame's clock stops before any counters are built. Parts made by measurePart are
            // separate nodes and are not closed by this call.
            myTrackerFramePartInfo.close();
            myCounters = new HashMap<>();
            // Totals are copied in first, so a ratio whose key equals a total key overwrites that
            // total in the result.
            for (Map.Entry<String, Long> e : myTotals.entrySet()) {
                myCounters.put(e.getKey(), (double) e.getValue());
            }
            for (Map.Entry<String, RatioCounter> e : myRatios.entrySet()) {
                // Only the window of the snapshot is used. A null window leaves that ratio out of
                // the counters.
                RatioCounter.Snapshot window = e.getValue().takeSnapshot(true).getWindow();

                if (window != null) {
                    myCounters.put(e.getKey(), window.getTrueToAllRatio());
                }
            }
        } finally {
            // Runs in finally, so the owner is told even when building the counters throws.
            myOnCloseAction.accept(this);
        }
    }

    @NotNull
    @Override
    public String getName() {
        assert myClosed : this;
        return myName;
    }

    @NotNull
    @Override
    public ZonedDateTime getStartTime() {
        assert myClosed : this;
        return myStartTime;
    }

    @NotNull
    @Override
    public UniversalPerformanceTracker.TrackerFrameTimeInfo getTimeInfo() {
        assert myClosed : this;
        return myTrackerFramePartInfo;
    }

    @NotNull
    @Override
    public Map<String, Double> getCounters() {
        assert myClosed : this;
        // A read-only view over the map built at close.
        return Collections.unmodifiableMap(myCounters);
    }

    @NotNull
    @Override
    public List<UniversalPerformanceTracker.TrackerFrame> getNestedFrames() {
        assert myClosed : this;
        return myNestedFrames;
    }

    @Override
    public String toString() {
        // Leaves out totals and counters. This string is what the assertion and warning messages
        // show.
        return new ToStringBuilder(this).
            append("myName", myName).
            append("myStartTime", myStartTime).
            append("myClosed", myClosed).
            toString();
    }
}
