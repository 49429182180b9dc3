/*
 * Times a tree of code sections: each node measures nanoTime from opening (construction or reopen)
 * to close and adds the elapsed milliseconds to its total. measurePart always adds a new child,
 * while measureUniquePart keeps one child per key and reopens it, so repeated runs of the same key
 * add up in one node. Normalization counts divide the total into per-unit times, which are cached
 * until the next normalizeBy or close. Methods that change the node assert it is open, and readers
 * assert it is closed.
 */
package com.almworks.jira.structure.statistics.perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

class TrackerFrameTimeInfoImpl implements UniversalPerformanceTracker.TrackerFramePart, UniversalPerformanceTracker.TrackerFrameTimeInfo {

    private final String myName;
    private long myStartTime;
    private final Map<String, Long> myNormalization;
    private final List<UniversalPerformanceTracker.TrackerFrameTimeInfo> myNestedParts;
    /**
     * Index of the unique children by key. Each one is also in myNestedParts, exactly once.
     */
    private final Map<String, TrackerFrameTimeInfoImpl> myNestedUniqueParts;
    /**
     * Adds up across reopen and close cycles. It is not reset by reopen.
     */
    private double myTotalTime;
    /**
     * Cache of per-unit times. Null means it must be rebuilt on the next read.
     */
    private Map<String, Double> myNormalizedTimes;
    private boolean myClosed;

    public TrackerFrameTimeInfoImpl(String name) {
        myName = name;
        myNormalization = new HashMap<>();
        myNestedParts = new ArrayList<>();
        myNestedUniqueParts = new HashMap<>();
        // The clock starts as soon as the node is built.
        reopen();
    }

    public void reopen() {
        myStartTime = System.nanoTime();
        myClosed = false;
    }

    @Override
    @NotNull
    public UniversalPerformanceTracker.TrackerFramePart measurePart(@NotNull String key) {
        assert !myClosed;
        // Duplicate keys give separate sibling nodes here.
        TrackerFrameTimeInfoImpl result = new TrackerFrameTimeInfoImpl(key);
        myNestedParts.add(result);
        return result;
    }

    @Override
    @NotNull
    public UniversalPerformanceTracker.TrackerFramePart measureUniquePart(@NotNull String key) {
        assert !myClosed;
        TrackerFrameTimeInfoImpl result = myNestedUniqueParts.get(key);
        if (result == null) {
            result = new TrackerFrameTimeInfoImpl(key);
            myNestedUniqueParts.put(key, result);
            myNestedParts.add(result);
        } else {
            // Reopening keeps the earlier total: runs of 2 ms and then 3 ms leave 5 ms.
            result.reopen();
        }
        return result;
    }

    @Override
    public void normalizeBy(@NotNull String key, long value) {
        assert !myClosed;
        assert value >= 0 : value;
        // Zero counts are skipped, so no stored count is zero and the division in
        // getNormalizedTimes cannot divide by zero. Counts for the same key are summed.
        if (value > 0) {
            myNormalization.merge(key, value, Long::sum);
            myNormalizedTimes = null;
        }
    }

    @Override
    public void close() {
        if (myClosed) {
            return;
        }
        myClosed = true;
        // Nanoseconds divided by 1,000,000 per millisecond: 2,500,000 ns adds 2.5 ms.
        myTotalTime += (double) (System.nanoTime() - myStartTime) / TimeUnit.MILLISECONDS.toNanos(1);
        myNormalizedTimes = null;
    }

    @NotNull
    @Override
    public String getName() {
        assert myClosed;
        return myName;
    }

    @Override
    public double getTotalTime() {
        assert myClosed;
        return myTotalTime;
    }

    @NotNull
    @Override
    public Map<String, Double> getNormalizedTimes() {
        assert myClosed;
        if (myNormalizedTimes == null) {
            myNormalizedTimes = new HashMap<>();
            for (Map.Entry<String, Long> e : myNormalization.entrySet()) {
                String normalizationKey = e.getKey();
                long count = e.getValue();
                // For example, a total of 10 ms with count 4 gives 2.5 ms per unit.
                double normalizedTime = myTotalTime / count;
                myNormalizedTimes.put(normalizationKey, normalizedTime);
            }
        }
        return Collections.unmodifiableMap(myNormalizedTimes);
    }

    @NotNull
    @Override
    public List<UniversalPerformanceTracker.TrackerFrameTimeInfo> getNestedParts() {
        assert myClosed;
        // Returns the live list of children, including the unique ones.
        return myNestedParts;
    }
}
