package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.api.pinger.Pinger;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records simple event counts, global ratios, and nested timed frames. As a Pingable, the
 * implementation stores one snapshot on each ping.
 */
public interface UniversalPerformanceTracker extends Pinger.Pingable {

    /**
     * Returns the stored snapshots followed by one built from the current state. Building that
     * last snapshot does not reset the counters.
     */
    @NotNull
    List<PerformanceSnapshot> getLastSnapshots();

    /**
     * Count event. Small and fastest, only count events for repeating aggregation.
     *
     * @param stat stat for count
     */
    void count(@NotNull PerformanceEvent stat);

    /**
     * Count event for non-single events (like global index count). Heavier than {@link #count(PerformanceEvent)}
     *
     * @param stat  stat for count
     * @param count count data
     */
    void count(@NotNull PerformanceEvent stat, int count);

    /**
     * Record ratio for some global events specific for all frames
     *
     * @param prefix     prefix for true value and false value
     * @param trueValue  true value for count
     * @param falseValue false value for count
     * @param value      value for count
     */
    void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value);

    /**
     * Create frame and auto append into opened frame (heap-stack model)
     *
     * @param name             name of frame
     * @param afterCloseAction consumer for closed frame snapshot
     * @return new opened frame
     */
    @NotNull
    TrackerFrame frame(@NotNull String name, @Nullable Consumer<TrackerFrame> afterCloseAction);

    /**
     * This is the read side of a measured part and is valid only after the part is closed. Total
     * time is in milliseconds, and each normalized time is total time divided by the summed
     * normalizeBy values for its key.
     */
    interface TrackerFrameTimeInfo {

        /**
         * Name of current part of frame
         */
        @NotNull
        String getName();

        /**
         * Total time for that part of frame
         */
        double getTotalTime();

        /**
         * Normalized time for each normalization key
         */
        @NotNull
        Map<String, Double> getNormalizedTimes();

        /**
         * Nested parts
         */
        @NotNull
        List<TrackerFrameTimeInfo> getNestedParts();
    }

    /**
     * Part of tracker frame that measure only code execution parts
     */
    interface TrackerFramePart extends AutoCloseable {

        /**
         * @param key for part
         * @return main time measurer
         */
        @NotNull
        TrackerFramePart measurePart(@NotNull String key);

        /**
         * @param key for part
         * @return main time measurer with guarantee that measure part if only once
         */
        @NotNull
        TrackerFramePart measureUniquePart(@NotNull String key);

        /**
         * @param key   time normalization key
         * @param value for count
         */
        void normalizeBy(@NotNull String key, long value);

        /**
         * Autoclose for {@link TrackerFrame} not throws any exceptions
         */
        @Override
        void close();
    }

    /**
     * This frame is heavier, then simple events. Each one create one snapshot (heap-stack model)
     * It contains nested frames
     */
    interface TrackerFrame extends TrackerFramePart {
        /**
         * Collect total for current frame context
         * @param key frame context value key
         * @param value value for count
         */
        void addTotal(@NotNull String key, long value);

        /**
         * Fixes total for current frame context
         * @param key frame context value key
         * @param value value for count
         */
        void setTotal(@NotNull String key, long value);

        /**
         * Collect ratio for current frame context
         * @param prefix frame context value key prefix
         * @param trueValue frame context value key suffix for true value
         * @param falseValue frame context value key suffix for false value
         * @param value value for count
         */
        void ratio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value);

        /**
         * Frame name
         */
        @NotNull
        String getName();

        /**
         * Frame open start time
         */
        @NotNull
        ZonedDateTime getStartTime();

        /**
         * Time information of frame (available only after frame closure)
         * Each time measurer has name, can be called multiple times and has nested chain of time measurments
         */
        @NotNull
        TrackerFrameTimeInfo getTimeInfo();

        /**
         * Totals and ratio of frames (available only after frame closure)
         */
        @NotNull
        Map<String, Double> getCounters();

        /**
         * Nested frames of current frame
         */
        @NotNull
        List<TrackerFrame> getNestedFrames();
    }
}
