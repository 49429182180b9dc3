/*
 * Enumerates the events the attribute subsystem counts through the tracker's count methods. Each
 * constant carries a readable description, the same "av4" prefix and optional bin boundaries. Only
 * `CONSISTENT_LOAD_SUCCESS` is declared with bins; every other constant uses the one-argument
 * constructor and has null bins. The detailed log renders these events by their constant names,
 * expanding bins into one entry per bin index.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.jira.structure.statistics.perf.PerformanceEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AttributePerformanceEvent implements PerformanceEvent {
  CLEAR_CACHES("clear requests"),
  CLEAR_USER_CACHES("clear for user requests"),
  REQUESTS_WITH_SPEC("requests for a spec'ed forest with cache"),
  REQUESTS_WITH_FOREST("requests for a forest instance"),
  REQUESTS_WITH_ITEM_FOREST("requests for an item forest instance"),
  REQUESTS_WITH_ITEMS("requests for items"),
  REQUESTS_CONSISTENT("consistent requests"),
  UPDATE_CHECKS_WITH_SPEC("update checks for a spec'ed forest with cache"),
  UPDATE_CHECKS_WITH_ITEM_FOREST("update checks for an item forest instance"),
  ROW_INVALID("invalid row"),
  FOREST_TOTAL_UPDATE("forest total updates"),
  FOREST_INCREMENTAL_UPDATE("forest incremental updates"),
  FOREST_INCREMENTAL_UPDATE_ENTRIES("forest incremental update entries"),
  ITEM_TOTAL_UPDATE("item total updates"),
  ITEM_INCREMENTAL_UPDATE("item incremental updates"),
  ITEM_INCREMENTAL_UPDATE_ENTRIES("item incremental update entries"),
  /**
   * The values 1, 2, 3, 4, 5 and 10 are bin boundaries. `buildCounters` reads one statistics entry
   * per bin index reported by `BinUtil` for this list, so changing the list changes how many
   * per-bin entries the stored statistics must hold.
   */
  CONSISTENT_LOAD_SUCCESS("success loading values consistently", 1, 2, 3, 4, 5, 10),
  CONSISTENT_LOAD_FAILED("multiple attempts to load values consistently failed"),
  INCOHERENT_CACHE_VALIDATION_FOREST("concurrent validation during forest update preparation - forest changed"),
  INCOHERENT_CACHE_VALIDATION_FAILURE("concurrent validations prevented cached value retrieval"),
  LOADER_FAILURE("exceptions thrown by attribute loaders"),
  LOADER_PRELOAD_FAILURE("exceptions thrown by attribute loaders in the preload() method"),
  PROVISION_EXCEPTION("attribute provision error"),
  STRUCTURE_EXCEPTION("structure exceptions"),
  CANCELLED_LOAD("cancelled load calls"),
  PROCESS_RESTARTED("attribute loading was restarted"),
  RESTARTS_LIMIT_REACHED("attribute loading was cancelled by the system - too many restart requests"),
  UNKNOWN_PROCESS_EXCEPTION("unsupported AttributeProcessException was caught"),
  PROCESS_CREATION_LIMIT_REACHED("process creation was cancelled by the system - too many cache cleanups"),
  PROCESS_CREATION_FAILED("process creation failed because of a cache cleanup"),
  CACHED_VALUE_CREATED("cached value wrapper created"),
  CACHED_VALUE_STORED("cached value wrapper cached for reuse"),
  CACHED_VALUE_REUSED("cached value wrapper reused"),
  CACHED_VALUE_OVERLOAD("cached value wrapper cache exceeded maximum size and was cleared"),
  ;

  private final @NotNull String myDescription;
  private final @Nullable String myAppsupportPrefix;
  private final @Nullable IntList myBins;

  /**
   * No bins: `getBins` returns null, and the event is reported through whatever single index
   * `BinUtil` gives for null bins.
   */
  AttributePerformanceEvent(@NotNull String description) {
    myDescription = description;
    myAppsupportPrefix = "av4";
    myBins = null;
  }

  /**
   * The varargs array is turned into an `IntList` with `IntArray.create`. The prefix is the same
   * as in the no-bin constructor.
   */
  AttributePerformanceEvent(@NotNull String description, @NotNull int... bins) {
    myDescription = description;
    myAppsupportPrefix = "av4";
    myBins = IntArray.create(bins);
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Override
  public @Nullable String getAppsupportPrefix() {
    return myAppsupportPrefix;
  }

  @Override
  public @Nullable IntList getBins() {
    return myBins;
  }
}
