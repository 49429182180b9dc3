/*
 * Keeps the failure record of one attribute's loader. report() counts a failure and remembers its
 * context, and snapshot() copies the counters under the same lock into an immutable Snapshot. A
 * reader therefore never sees the count of one report mixed with the context of another.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How often an attribute's loader failed, when first and last, and in which context last.
 */
public class AttributeBreakageStats {
  private final AttributeSpec<?> mySpec;
  /**
   * Set when the object is made, not by the first report().
   */
  private final ZonedDateTime myFirstReportTime = ZonedDateTime.now();
  private long myBreakageCount;
  private ZonedDateTime myLastReportTime;
  private String myLastUserKey;
  private ForestSpec myLastForestSpec;
  /**
   * The tracker passes 0 here when the failure had no row.
   */
  private long myLastRowId;
  private ItemIdentity myLastItemId;

  public AttributeBreakageStats(@NotNull AttributeSpec<?> spec) {
    mySpec = spec;
  }

  /**
   * Each call replaces the whole last context, so null arguments overwrite earlier non-null
   * values.
   */
  public synchronized void report(@Nullable String userKey, @Nullable ForestSpec forestSpec, long rowId, @Nullable ItemIdentity itemId) {
    myBreakageCount++;
    myLastReportTime = ZonedDateTime.now();
    myLastUserKey = userKey;
    myLastForestSpec = forestSpec;
    myLastRowId = rowId;
    myLastItemId = itemId;
  }

  @NotNull
  public synchronized Snapshot snapshot() {
    // Before any report, the last time falls back to the first one, so a snapshot never holds a
    // null time and can be sorted by it.
    return new Snapshot(mySpec, myBreakageCount, myFirstReportTime, myLastReportTime == null ? myFirstReportTime : myLastReportTime,
      myLastUserKey, myLastForestSpec, myLastRowId, myLastItemId);
  }

  /**
   * Copy of the counters at one moment; its final fields do not follow later reports.
   */
  public static class Snapshot {
    private final AttributeSpec<?> mySpec;
    private final long myBreakageCount;
    private final ZonedDateTime myFirstReportTime;
    private final ZonedDateTime myLastReportTime;
    private final String myLastUserKey;
    private final ForestSpec myLastForestSpec;
    private final long myLastRowId;
    private final ItemIdentity myLastItemId;

    /**
     * Package-private, so only snapshot() creates it.
     */
    Snapshot(AttributeSpec<?> spec, long breakageCount, ZonedDateTime firstReportTime, ZonedDateTime lastReportTime,
      String lastUserKey, ForestSpec lastForestSpec, long lastRowId, ItemIdentity lastItemId)
    {
      mySpec = spec;
      myBreakageCount = breakageCount;
      myFirstReportTime = firstReportTime;
      myLastReportTime = lastReportTime;
      myLastUserKey = lastUserKey;
      myLastForestSpec = lastForestSpec;
      myLastRowId = lastRowId;
      myLastItemId = lastItemId;
    }

    public AttributeSpec<?> getSpec() {
      return mySpec;
    }

    public long getBreakageCount() {
      return myBreakageCount;
    }

    public ZonedDateTime getFirstReportTime() {
      return myFirstReportTime;
    }

    public ZonedDateTime getLastReportTime() {
      return myLastReportTime;
    }

    public String getLastUserKey() {
      return myLastUserKey;
    }

    public ForestSpec getLastForestSpec() {
      return myLastForestSpec;
    }

    public long getLastRowId() {
      return myLastRowId;
    }

    public ItemIdentity getLastItemId() {
      return myLastItemId;
    }
  }
}
