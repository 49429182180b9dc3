/*
 * Turns a skeleton forest into a generated forest, applies manual adjustments to it, and extends
 * fragments outside a generation. `generate` copies the skeleton into a `Generation`, runs
 * `process` from the top level, keeps an unadjusted copy, and then applies each adjustment in list
 * order to the same working forest. `Generation` holds the state that every step and every
 * generator `Context` shares: the working forest, generator drivers by row, row creators, rows
 * already used, filters, checkers and the current extension level. The blocked set lives in the
 * manager, so one spec's block affects every later call for any spec with the same block key.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntObjMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.AdjustmentTransientData;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustments;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.row.RowManagerInternals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes generated forests: runs the generators found in a skeleton forest and applies the manual
 * adjustments. Under each row the inserter of the row (if it is one) puts its rows first; then the
 * generators among its children do their work on the rows below it, inner ones before outer ones:
 * extenders, level by level, then groupers, then sorters, each kind in forest order. Rows made by
 * generators are transient rows whose creator is the generator's row; a row made again for the
 * same item keeps its id. A forest that grows beyond the row limit stops the automation of its
 * forest spec until the skeleton changes.
 */
public class GenerationManager {
  private static final Logger logger = LoggerFactory.getLogger(GenerationManager.class);
  /**
   * Caps the rounds of the extension loop, so rows added in the last allowed round are not
   * extended again.
   */
  private static final int MAX_EXTENSION_LEVELS = 100;
  /**
   * One empty context instance is passed to every filter call; it overrides nothing.
   */
  private static final StructureGenerator.ItemChangeFilterContext FILTER_CONTEXT = new StructureGenerator.ItemChangeFilterContext() {};

  private final RowManagerInternals myRowManager;
  private final ItemTracker myItemTracker;
  /**
   * Holds normalized keys from `blockKey`, not the specs as given. It is a concurrent set because
   * `isBlocked` and `setBlocked` can be called from any thread.
   */
  private final Set<ForestSpec> myBlocked = ConcurrentHashMap.newKeySet();

  public GenerationManager(RowManagerInternals rowManager, ItemTracker itemTracker) {
    myRowManager = rowManager;
    myItemTracker = itemTracker;
  }

  /**
   * @return true if the automation of the forest stopped because the forest grew too big
   */
  public boolean isBlocked(@NotNull ForestSpec spec) {
    // The spec is normalized first, so a spec that differs from a blocked one only in the parts
    // `blockKey` drops is reported as blocked too.
    return myBlocked.contains(blockKey(spec));
  }

  void setBlocked(@NotNull ForestSpec spec, boolean blocked) {
    if (blocked) {
      myBlocked.add(blockKey(spec));
    } else {
      myBlocked.remove(blockKey(spec));
    }
  }

  /**
   * Every spec with a structure id maps to one key for that structure; for example, any two specs
   * with structure id 5 both map to `ForestSpec.unsecuredStructure(5)`. Other specs are compared
   * without their title.
   */
  private static ForestSpec blockKey(ForestSpec spec) {
    Long structureId = spec.getStructureId();
    return structureId != null ? ForestSpec.unsecuredStructure(structureId) : spec.withoutTitle();
  }

  /**
   * @param objects the values generators keep between generations, by generator row; updated
   * @param lastItemsVersion the version of items at the previous generation, or null
   */
  @NotNull
  Result generate(@NotNull ForestSpec spec, @NotNull Forest skeleton, @Nullable ManualAdjustments adjustments,
    @NotNull Map<Long, Map<Object, Object>> objects, @Nullable DataVersion lastItemsVersion)
  {
    // A null fragment-row map means rows are read only from the row manager.
    Generation generation = new Generation(skeleton, objects, lastItemsVersion, null);
    if (isBlocked(spec)) {
      // No generator runs for a blocked spec, so the result is the plain skeleton copy marked
      // unhealthy.
      generation.myHealthy = false;
    } else {
      try {
        // Row 0 stands for the top level, so the whole skeleton is processed.
        generation.process(0);
      } catch (LimitExceededException e) {
        // The message of the exception is the row limit, so the log shows the number.
        logger.warn("generated forest of " + spec + " exceeds " + e.getMessage() + " rows, automation is stopped");
        setBlocked(spec, true);
        // The partly generated forest is dropped and a fresh copy of the skeleton is used. Values
        // that generators put into `objects` before the failure stay, since the same map is passed
        // again.
        generation = new Generation(skeleton, objects, lastItemsVersion, null);
        generation.myHealthy = false;
      }
    }
    // A copy is taken before any adjustment, so later changes to the working forest don't reach
    // it.
    ArrayForest unadjusted = generation.myForest.copy().makeImmutable();
    // Keys are the indices of the adjustments in the list.
    WritableIntObjMap<AdjustmentTransientData> adjustmentData = new IntObjHppcOpenHashMap<>();
    if (adjustments != null) {
      List<Adjustment> list = adjustments.getAdjustments();
      for (int i = 0; i < list.size(); i++) {
        // Each adjustment sees the forest as left by the ones before it. One that can't be applied
        // is recorded as not applied and doesn't stop the rest.
        adjustmentData.put(i, generation.applyAdjustment(list.get(i)));
      }
    }
    return new Result(generation, unadjusted, adjustmentData);
  }

  /**
   * @return true if, of the item changes since the version, one is accepted by a filter
   */
  boolean isItemChangeAccepted(@NotNull Set<ItemIdentity> items, @NotNull List<ItemChangeFilter> filters) {
    // Filters are tried in order and the first acceptance ends the search; an empty filter list
    // gives false.
    for (ItemChangeFilter filter : filters) {
      try {
        if (filter.accept(items, FILTER_CONTEXT)) return true;
      } catch (RuntimeException e) {
        logger.warn("item change filter " + filter + " failed", e);
        // A filter that throws counts as accepting, so a failure leans toward reporting a change.
        return true;
      }
    }
    return false;
  }

  @NotNull
  ItemVersionUpdate getItemsUpdate(@Nullable DataVersion since) {
    // With no earlier version, a total update at the current version is returned, so every item
    // counts as changed.
    return since == null ? new ItemVersionUpdate.Total(myItemTracker.getCurrentVersion()) : myItemTracker.getUpdate(since);
  }

  /**
   * @param extenders extender drivers by their rows
   * @return the fragment with the rows that the extenders add to it
   */
  @NotNull
  ItemForest extendFragment(@NotNull ItemForest fragment, @NotNull Map<Long, GeneratorDriver> extenders) {
    // Every existing row of the fragment is collected, so `getRow` and `view` resolve them from
    // the map before the row manager.
    Map<Long, StructureRow> rows = new HashMap<>();
    fragment.scanAllExistingRows(fragment.getForest().getRows(), row -> rows.put(row.getRowId(), row));
    // A throwaway object map and a null last version are passed, so extender values don't persist
    // and `itemsUpdate` in this run is always total.
    Generation generation = new Generation(fragment.getForest(), new HashMap<>(), null, rows);
    // The drivers are given directly because the constructor finds drivers only for generator rows
    // inside the forest.
    generation.myDrivers.putAll(extenders);
    // Parent 0 makes every non-driver row of the fragment part of the first extension level.
    generation.extend(0, new ArrayList<>(extenders.keySet()));
    // Rows created during extension were added to the fragment map by `obtainRow`, so the view can
    // resolve them.
    return generation.view(generation.myForest.copy().makeImmutable());
  }

  @NotNull
  static LongArray children(@NotNull Forest forest, long parent) {
    LongArray r = new LongArray();
    int start = parent == 0 ? 0 : forest.indexOf(parent) + 1;
    // A start of 0 for a non-zero parent means `indexOf` returned -1, so a row not in the forest
    // has no children.
    if (parent != 0 && start == 0) return r;
    int depth = parent == 0 ? 0 : forest.getDepth(start - 1) + 1;
    for (int i = start; i < forest.size() && forest.getDepth(i) >= depth; i++) {
      if (forest.getDepth(i) == depth) r.add(forest.getRow(i));
    }
    return r;
  }

  /**
   * The outcome of one generation.
   */
  static final class Result {
    final ArrayForest myForest;
    final ArrayForest myUnadjustedForest;
    final ForestGenerationMeta myMeta;
    final Map<Long, GeneratorDriver> myCreators;
    final Map<Long, GeneratorDriver> myDrivers;
    final List<ItemChangeFilter> myFilters;
    final List<StructureGenerator.UpdateChecker> myCheckers;
    final DataVersion myItemsVersion;
    final ForestSource.Health myHealth;
    final WritableIntObjMap<AdjustmentTransientData> myAdjustmentData;

    private Result(Generation g, ArrayForest unadjusted, WritableIntObjMap<AdjustmentTransientData> adjustmentData) {
      // The generation's own forest is frozen here, after adjustments, and is not copied.
      myForest = g.myForest.makeImmutable();
      myUnadjustedForest = unadjusted;
      myMeta = g.myMeta;
      myCreators = g.myCreators;
      myDrivers = g.myDrivers;
      myFilters = g.myFilters;
      myCheckers = g.myCheckers;
      myItemsVersion = g.myItemsVersion;
      // Health is unhealthy if the spec was blocked, the limit was hit, any generator failed, or a
      // generator reported reaching its limit.
      myHealth = g.myHealthy ? ForestSource.Health.HEALTHY : ForestSource.Health.UNHEALTHY;
      myAdjustmentData = adjustmentData;
    }
  }

  /**
   * It is unchecked, so it passes through generator code. The catch blocks around code that adds
   * rows rethrow it before their general handler, so it reaches `generate` or `applyAdjustment`
   * instead of counting as a generator failure.
   */
  private static final class LimitExceededException extends RuntimeException {
    LimitExceededException(int limit) {
      super(String.valueOf(limit));
    }
  }

  /**
   * Holds the mutable state of one generation run or one fragment extension. Each instance is used
   * by one call and then discarded.
   */
  private final class Generation {
    ArrayForest myForest;
    final ForestGenerationMeta myMeta = new ForestGenerationMeta();
    /**
     * Maps each row made in this run to the driver that made it; manual rows have no entry.
     */
    final Map<Long, GeneratorDriver> myCreators = new HashMap<>();
    /**
     * Rows in this map are treated as generators everywhere: `scope` can leave them out,
     * `sortChildren` never moves them, and `visibleChildren` replaces them with their children.
     */
    final Map<Long, GeneratorDriver> myDrivers = new HashMap<>();
    /**
     * Starts with the skeleton rows, so `obtainRow` never reuses a row that is already placed;
     * each row it hands out is added.
     */
    final LongOpenHashSet myUsed;
    /**
     * Shared by every generator in this run and dropped with it.
     */
    final Map<Object, Object> myTemp = new HashMap<>();
    /**
     * Owned by the caller and kept between generations, keyed by generator row.
     */
    final Map<Long, Map<Object, Object>> myObjects;
    final List<ItemChangeFilter> myFilters = new ArrayList<>();
    final List<StructureGenerator.UpdateChecker> myCheckers = new ArrayList<>();
    final DataVersion myLastItemsVersion;
    /**
     * Read when the run starts, before any generator acts, so item changes made during the run
     * count as newer than this version.
     */
    final DataVersion myItemsVersion = myItemTracker.getCurrentVersion();
    /**
     * Read again for every run, with a default of 100000 rows.
     */
    final int myMaxRows = DarkFeatures.getInteger("structure.generation.maxRows", 100_000);
    boolean myHealthy = true;
    /**
     * Both level fields are set only while `extend` runs and are reset afterward; contexts read
     * them through `getCurrentLevel` and `getCurrentLevelRows`.
     */
    int myLevel;
    LongList myLevelRows = LongList.EMPTY;
    /**
     * Rows of a fragment being extended outside of a generation; null in a generation.
     */
    final Map<Long, StructureRow> myFragmentRows;

    Generation(Forest skeleton, Map<Long, Map<Object, Object>> objects, DataVersion lastItemsVersion,
      @Nullable Map<Long, StructureRow> fragmentRows)
    {
      // Must be assigned before the loop below, because `getRow` consults it.
      myFragmentRows = fragmentRows;
      myForest = skeleton.copy();
      myObjects = objects;
      myLastItemsVersion = lastItemsVersion;
      myUsed = LongOpenHashSet.createFrom(skeleton.getRows());
      for (int i = 0; i < myForest.size(); i++) {
        StructureRow row = getRow(myForest.getRow(i));
        // Only rows whose item is a generator get a driver; rows that can't be read are skipped.
        if (row != null && CoreIdentities.isGenerator(row.getItemId())) {
          myDrivers.put(row.getRowId(), row.getItem(GeneratorDriver.class));
        }
      }
    }

    void process(long parent) {
      // The children are read before the inserter runs, so inserted rows are never processed as
      // generators here.
      LongArray children = children(myForest, parent);
      GeneratorDriver driver = myDrivers.get(parent);
      // Inserted rows are merged after the inserter row's existing children.
      if (driver instanceof InserterDriver) insert(parent, (InserterDriver) driver);
      List<Long> extenders = new ArrayList<>();
      List<Long> groupers = new ArrayList<>();
      List<Long> sorters = new ArrayList<>();
      for (com.almworks.integers.LongIterator it : children) {
        long child = it.value();
        // Post-order: each child's subtree is fully generated before this row's own generators act
        // on it.
        process(child);
        GeneratorDriver childDriver = myDrivers.get(child);
        if (childDriver instanceof ExtenderDriver) extenders.add(child);
        else if (childDriver instanceof GrouperDriver) groupers.add(child);
        else if (childDriver instanceof SorterDriver) sorters.add(child);
      }
      // Extension, grouping and sorting always run in this order, so groupers see extended rows
      // and sorters see group rows.
      if (!extenders.isEmpty()) extend(parent, extenders);
      if (!groupers.isEmpty()) group(parent, groupers);
      if (!sorters.isEmpty()) sort(parent, sorters);
    }

    private void insert(long inserterRow, InserterDriver driver) {
      ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
      try {
        // An unavailable inserter adds nothing; a failing one is logged, marks the run unhealthy,
        // and any partial builder content is discarded.
        if (!driver.isAvailable()) return;
        driver.createFragment(new Context(inserterRow), builder);
      } catch (LimitExceededException e) {
        throw e;
      } catch (RuntimeException e) {
        failed(driver, e);
        return;
      }
      // No roots are excluded for inserted fragments, and each new row names the inserter row as
      // its creator.
      addFragment(builder.build(), inserterRow, inserterRow, driver, Collections.emptySet());
    }

    void extend(long parent, List<Long> extenderRows) {
      List<Long> rows = new ArrayList<>();
      List<StructureGenerator.Extender.ExtenderFunction> functions = new ArrayList<>();
      // The two lists stay parallel, so index `i` maps a function to its extender row. An extender
      // that is unavailable, gives no function, or throws is left out.
      for (long extenderRow : extenderRows) {
        ExtenderDriver driver = (ExtenderDriver) myDrivers.get(extenderRow);
        try {
          StructureGenerator.Extender.ExtenderFunction function = driver.isAvailable() ? driver.getExtenderFunction(new Context(extenderRow)) : null;
          if (function != null) {
            rows.add(extenderRow);
            functions.add(function);
          }
        } catch (RuntimeException e) {
          failed(driver, e);
        }
      }
      if (functions.isEmpty()) return;
      // The first level is every non-generator row in the parent's whole subtree, not only its
      // children.
      LongList level = scope(parent, false);
      // Each round runs every applicable function on every row of the level, and the rows added
      // become the next level. The loop stops when a round adds nothing or after the round cap.
      for (myLevel = 0; !level.isEmpty() && myLevel < MAX_EXTENSION_LEVELS; myLevel++) {
        myLevelRows = level;
        LongArray next = new LongArray();
        for (com.almworks.integers.LongIterator it : level) {
          StructureRow row = getRow(it.value());
          if (row == null) continue;
          // The ancestor items are computed once per row, and only when a function actually
          // produced output.
          Set<ItemIdentity> ancestors = null;
          for (int i = 0; i < functions.size(); i++) {
            ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
            try {
              if (!functions.get(i).isApplicableTo(row)) continue;
              functions.get(i).extend(row, builder);
            } catch (LimitExceededException e) {
              throw e;
            } catch (RuntimeException e) {
              failed(myDrivers.get(rows.get(i)), e);
              continue;
            }
            if (ancestors == null) ancestors = ancestorItems(row.getRowId());
            // Fragment roots whose item is the row's own item or an ancestor's item are dropped.
            // For example, a row for item A under a row for item B that an extender extends with
            // roots A and C gets only C. The added rows, including nested ones, join the next
            // level.
            next.addAll(addFragment(builder.build(), row.getRowId(), rows.get(i), myDrivers.get(rows.get(i)), ancestors));
          }
        }
        level = next;
      }
      // The level state is reset so that contexts used later don't see stale values.
      myLevel = 0;
      myLevelRows = LongList.EMPTY;
    }

    private void group(long parent, List<Long> grouperRows) {
      // Groupers run in order. The first one groups the parent's children; each later one groups
      // inside every group row made so far and the parent. For example, G1 making groups a and b
      // gives the containers [a, b, parent] for G2, so groups nest.
      List<Long> containers = Collections.singletonList(parent);
      Set<Long> groupRows = new HashSet<>();
      for (long grouperRow : grouperRows) {
        GrouperDriver driver = (GrouperDriver) myDrivers.get(grouperRow);
        StructureGenerator.Grouper.GrouperFunction function;
        try {
          function = driver.isAvailable() ? driver.createGrouperFunction(new Context(grouperRow)) : null;
        } catch (RuntimeException e) {
          failed(driver, e);
          continue;
        }
        if (function == null) continue;
        List<Long> next = new ArrayList<>();
        for (long container : containers) {
          try {
            next.addAll(groupChildren(container, grouperRow, driver, function, groupRows));
          } catch (LimitExceededException e) {
            throw e;
          } catch (RuntimeException e) {
            failed(driver, e);
          }
          // The container is kept even if grouping it failed, so later groupers still reach it.
          next.add(container);
        }
        containers = next;
      }
    }

    /**
     * @return the group rows made under the container
     */
    private List<Long> groupChildren(long container, long grouperRow, GrouperDriver driver,
      StructureGenerator.Grouper.GrouperFunction function, Set<Long> groupRows)
    {
      // Groups the visible children of one container and places each child under its group rows.
      Map<Long, Set<ItemIdentity>> groupsOfRow = new LinkedHashMap<>();
      Set<ItemIdentity> allGroups = new LinkedHashSet<>();
      // Children of generator rows count as the container's own children, so they can be moved out
      // of those generator rows into groups.
      for (com.almworks.integers.LongIterator it : visibleChildren(container)) {
        long child = it.value();
        // Group rows made earlier are not grouped again, and children that can't be read stay
        // where they are.
        StructureRow row = groupRows.contains(child) ? null : getRow(child);
        if (row == null) continue;
        Set<ItemIdentity> groups = function.getGroups(row);
        // A null group set is stored as empty, so the child ends up after the group rows.
        groupsOfRow.put(child, groups == null ? Collections.emptySet() : groups);
        if (groups != null) allGroups.addAll(groups);
      }
      if (allGroups.isEmpty()) return Collections.emptyList();
      List<ItemIdentity> order = new ArrayList<>();
      // Every item that the function lists gets a group row, even one that no child has. The
      // function's order sets the order of the group rows.
      function.createGroupRows(allGroups, new ItemListBuilder() {
        @NotNull
        @Override
        public ItemListBuilder nextRow(@NotNull ItemIdentity itemId) {
          order.add(itemId);
          return this;
        }
      });
      Map<ItemIdentity, Long> groupRowOfItem = new LinkedHashMap<>();
      for (ItemIdentity group : order) {
        // A repeated item gets only one group row.
        if (groupRowOfItem.containsKey(group)) continue;
        long rowId = newRow(group, 0, grouperRow, 0, driver);
        merge(single(rowId), container, lastChild(container));
        groupRowOfItem.put(group, rowId);
        groupRows.add(rowId);
      }
      for (Map.Entry<Long, Set<ItemIdentity>> e : groupsOfRow.entrySet()) {
        long row = e.getKey();
        Set<ItemIdentity> groups = e.getValue();
        for (ItemIdentity group : groups) {
          // If any of the row's groups that has a group row is exclusive, the row goes only there.
          // The first such group in the set's order wins.
          if (groupRowOfItem.containsKey(group) && function.isExclusiveGroup(group)) {
            groups = Collections.singleton(group);
            break;
          }
        }
        // The row moves under its first group row and gets subtree copies under the others. For
        // example, with children r1{x}, r2{x,y}, r3{} and groups [x, y]: r1 and r2 move under X, a
        // copy of r2 goes under Y, and r3 moves to the end after Y.
        boolean placed = false;
        for (ItemIdentity group : groups) {
          Long groupRow = groupRowOfItem.get(group);
          if (groupRow == null) continue;
          if (!placed) {
            move(row, groupRow, lastChild(groupRow));
            placed = true;
          } else {
            copySubtree(row, groupRow, grouperRow);
          }
        }
        // Moves to the end in visible order, so ungrouped rows keep their relative order after the
        // group rows.
        if (!placed) move(row, container, lastChild(container));
      }
      return new ArrayList<>(groupRowOfItem.values());
    }

    private void sort(long parent, List<Long> sorterRows) {
      // Sorters run in forest order. `List.sort` is stable, so the last sorter gives the main
      // order and earlier ones only break its ties.
      for (long sorterRow : sorterRows) {
        SorterDriver driver = (SorterDriver) myDrivers.get(sorterRow);
        try {
          if (!driver.isAvailable()) continue;
          Context context = new Context(sorterRow);
          StructureGenerator.ApplicabilityChecker checker = driver.getApplicabilityChecker(context);
          StructureGenerator.Sorter.CompareFunction compare = driver.getCompareFunction(context);
          if (compare == null) continue;
          LongArray parents = new LongArray();
          parents.add(parent);
          // Includes generator rows, so rows under a generator row are sorted too.
          parents.addAll(scope(parent, true));
          for (com.almworks.integers.LongIterator it : parents) {
            sortChildren(it.value(), checker, compare);
          }
        } catch (RuntimeException e) {
          // A failure stops this sorter, but parents it already sorted stay sorted.
          failed(driver, e);
        }
      }
    }

    private void sortChildren(long parent, StructureGenerator.ApplicabilityChecker checker, StructureGenerator.Sorter.CompareFunction compare) {
      // Generator rows, unreadable rows and rows the checker rejects keep their positions; only
      // the sortable rows are permuted among their own slots. For example, children [a, G, b, c]
      // with sorted order b, c, a give [b, G, c, a]. A null checker makes every readable row
      // sortable.
      LongArray children = children(myForest, parent);
      List<Integer> positions = new ArrayList<>();
      List<StructureRow> sortable = new ArrayList<>();
      for (int i = 0; i < children.size(); i++) {
        if (myDrivers.containsKey(children.get(i))) continue;
        StructureRow row = getRow(children.get(i));
        if (row != null && (checker == null || checker.isApplicableTo(row))) {
          positions.add(i);
          sortable.add(row);
        }
      }
      if (sortable.size() < 2) return;
      List<StructureRow> sorted = new ArrayList<>(sortable);
      sorted.sort(compare::compare);
      // The reorder is skipped when sorting left the list as it was.
      if (sorted.equals(sortable)) return;
      LongArray order = LongArray.copy(children);
      for (int i = 0; i < positions.size(); i++) {
        order.set(positions.get(i), sorted.get(i).getRowId());
      }
      try {
        myForest.reorder(parent, order);
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Puts the fragment's rows, made by the generator, as the last children of the row; roots with
     * an item among the given ones are left out with their subtrees.
     *
     * @return the rows added
     */
    private LongArray addFragment(ItemForest fragment, long under, long creatorRow, GeneratorDriver creator, Set<ItemIdentity> excludedRoots) {
      Forest f = fragment.getForest();
      LongArray rows = new LongArray();
      IntArray depths = new IntArray();
      for (int i = 0; i < f.size(); i++) {
        StructureRow row = fragment.getRow(f.getRow(i));
        // An excluded root is skipped with its whole subtree by jumping to the end of the subtree;
        // exclusion applies only at depth 0.
        if (f.getDepth(i) == 0 && excludedRoots.contains(row.getItemId())) {
          i = f.getSubtreeEnd(i) - 1;
          continue;
        }
        // Counts the rows already prepared in this call. With a limit of 100000 and 99998 rows in
        // the forest, a three-row fragment throws on its third row.
        if (myForest.size() + rows.size() >= myMaxRows) throw new LimitExceededException(myMaxRows);
        // The fragment's rows are replaced by transient rows for the same item and semantics, each
        // with this creator and no original row.
        rows.add(newRow(row.getItemId(), row.getSemantics(), creatorRow, 0, creator));
        depths.add(f.getDepth(i));
      }
      merge(new ArrayForest(rows, depths, true), under, lastChild(under));
      return rows;
    }

    /**
     * Puts a copy of the row's subtree, made by the grouper, as the last child of the row under;
     * the copies keep the creators and provenance of their originals.
     */
    private void copySubtree(long row, long under, long grouperRow) {
      // The copies take the grouper row as their creator, so a later generation can find them
      // again by item and grouper row. Each copy records its source as the original row and keeps
      // the source's depth relative to the subtree root.
      int index = myForest.indexOf(row);
      int end = myForest.getSubtreeEnd(index);
      LongArray rows = new LongArray();
      IntArray depths = new IntArray();
      for (int i = index; i < end; i++) {
        StructureRow source = getRow(myForest.getRow(i));
        if (source == null) continue;
        long copy = obtainRow(source.getItemId(), source.getSemantics(), grouperRow, source.getRowId());
        GeneratorDriver creator = myCreators.get(source.getRowId());
        if (creator != null) myCreators.put(copy, creator);
        for (com.almworks.integers.LongIterator it : myMeta.getProvenance(source.getRowId())) {
          myMeta.addProvenance(copy, it.value());
        }
        myMeta.addProvenance(copy, grouperRow);
        rows.add(copy);
        depths.add(myForest.getDepth(i) - myForest.getDepth(index));
      }
      merge(new ArrayForest(rows, depths, true), under, lastChild(under));
    }

    /**
     * @return a row for the item made by the generator, noted as its creator
     */
    private long newRow(ItemIdentity itemId, long semantics, long creatorRow, long originalRow, @Nullable GeneratorDriver creator) {
      // A null creator, used for manual adjustments, records no creator. A creator row of 0
      // records no provenance.
      long rowId = obtainRow(itemId, semantics, creatorRow, originalRow);
      if (creator != null) myCreators.put(rowId, creator);
      if (creatorRow != 0) myMeta.addProvenance(rowId, creatorRow);
      return rowId;
    }

    /**
     * @return a row for the item with the creator row: one made before if there is one not in the
     * forest yet, else a new one
     */
    private long obtainRow(ItemIdentity itemId, long semantics, long creatorRow, long originalRow) {
      if (myForest.size() >= myMaxRows) throw new LimitExceededException(myMaxRows);
      long[] found = {0};
      myRowManager.findRows(itemId, creatorRow, rowId -> {
        StructureRow row = IdPartitioning.isTransientId(rowId) && !myUsed.contains(rowId) ? getRow(rowId) : null;
        if (row != null && row.getSemantics() == semantics) {
          found[0] = rowId;
          return false;
        }
        return true;
      });
      long rowId = found[0] != 0 ? found[0] : myRowManager.createTransientRow(itemId, semantics, creatorRow, originalRow);
      myUsed.include(rowId);
      // Keeps new rows readable when extending a fragment, since the view and `getRow` look there
      // first.
      if (myFragmentRows != null) myFragmentRows.put(rowId, getRow(rowId));
      return rowId;
    }

    AdjustmentTransientData applyAdjustment(Adjustment adjustment) {
      // An unresolved `under` means the adjustment is not applied. An `after` that isn't a current
      // child of `under` is replaced by the sibling just before `before`. For example, with
      // siblings [a, b, c] and `before` = c, `after` becomes b; with `before` = a, or a missing
      // `before`, it becomes 0.
      long under = resolve(adjustment.getUnder());
      long after = resolve(adjustment.getAfter());
      long before = resolve(adjustment.getBefore());
      if (under < 0) return new AdjustmentTransientData(false, LongList.EMPTY);
      LongArray siblings = children(myForest, under);
      if (after <= 0 || !siblings.contains(after)) {
        int beforeIndex = before > 0 ? siblings.indexOf(before) : -1;
        after = beforeIndex > 0 ? siblings.get(beforeIndex - 1) : 0;
      }
      try {
        if (adjustment instanceof Adjustment.Add) {
          ItemForest fragment = ((Adjustment.Add) adjustment).getFragment();
          Forest f = fragment.getForest();
          LongArray rows = new LongArray();
          IntArray depths = new IntArray();
          for (int i = 0; i < f.size(); i++) {
            StructureRow row = fragment.getRow(f.getRow(i));
            // Added rows get no creator and no provenance, so they count as manual.
            rows.add(newRow(row.getItemId(), row.getSemantics(), 0, 0, null));
            depths.add(f.getDepth(i));
          }
          myForest.mergeForest(new ArrayForest(rows, depths, true), under, after);
          return new AdjustmentTransientData(true, rows);
        }
        long moved = resolve(((Adjustment.Move) adjustment).getMoved());
        if (moved <= 0) return new AdjustmentTransientData(false, LongList.EMPTY);
        myForest.moveSubtree(moved, under, after);
        return new AdjustmentTransientData(true, LongArray.create(moved));
      } catch (StructureException | LimitExceededException e) {
        logger.debug("manual adjustment " + adjustment + " is not applied", e);
        return new AdjustmentTransientData(false, LongList.EMPTY);
      }
    }

    /**
     * @return the row, 0 for none, -1 if it is not in the forest
     */
    private long resolve(RowIdentity identity) {
      // An item path is walked from the top level. An item step takes the first child of the
      // current row with the same item and semantics; a row-id step only needs the row to be in
      // the forest. An empty path resolves to 0, and any unmatched step or unknown identity type
      // gives -1.
      if (identity instanceof RowIdentity.Zero) return 0;
      if (identity instanceof RowIdentity.Simple) {
        long rowId = ((RowIdentity.Simple) identity).getRowId();
        return myForest.indexOf(rowId) >= 0 ? rowId : -1;
      }
      if (!(identity instanceof ItemPath)) return -1;
      long current = 0;
      for (ItemPath.RowSpec spec : ((ItemPath) identity).getPath()) {
        long next = -1;
        if (spec instanceof ItemPath.RowIdSpec) {
          long rowId = ((ItemPath.RowIdSpec) spec).getRowId();
          if (myForest.indexOf(rowId) >= 0) next = rowId;
        } else {
          ItemPath.ItemIdSpec idSpec = (ItemPath.ItemIdSpec) spec;
          for (com.almworks.integers.LongIterator it : children(myForest, current)) {
            StructureRow row = getRow(it.value());
            if (row != null && row.getItemId().equals(idSpec.getItemId()) && row.getSemantics() == idSpec.getSemantics()) {
              next = it.value();
              break;
            }
          }
        }
        if (next < 0) return -1;
        current = next;
      }
      return current;
    }

    /**
     * @return the rows below the parent, generators' rows only if asked for, in forest order
     */
    private LongArray scope(long parent, boolean generators) {
      // Returns every depth below the parent, or the whole forest for parent 0. Leaving out
      // generator rows still keeps their descendants.
      LongArray r = new LongArray();
      int index = parent == 0 ? -1 : myForest.indexOf(parent);
      int end = parent == 0 ? myForest.size() : myForest.getSubtreeEnd(index);
      for (int i = index + 1; i < end; i++) {
        if (generators || !myDrivers.containsKey(myForest.getRow(i))) r.add(myForest.getRow(i));
      }
      return r;
    }

    /**
     * @return the children of the row, where a generator's row stands for its children: those rows
     * are shown in its place
     */
    private LongArray visibleChildren(long parent) {
      // Recursive, so nested generators flatten as well. For example, a parent with children [a,
      // G, b], where G has children [c, d], gives [a, c, d, b].
      LongArray r = new LongArray();
      for (com.almworks.integers.LongIterator it : children(myForest, parent)) {
        if (myDrivers.containsKey(it.value())) r.addAll(visibleChildren(it.value()));
        else r.add(it.value());
      }
      return r;
    }

    /**
     * Includes the row's own item and walks up through parents until the id is no longer positive.
     */
    private Set<ItemIdentity> ancestorItems(long rowId) {
      Set<ItemIdentity> r = new HashSet<>();
      for (long row = rowId; row > 0; row = myForest.getParent(row)) {
        StructureRow structureRow = getRow(row);
        if (structureRow != null) r.add(structureRow.getItemId());
      }
      return r;
    }

    private long lastChild(long parent) {
      LongArray children = children(myForest, parent);
      // Returns 0 when the row has no children.
      return children.isEmpty() ? 0 : children.get(children.size() - 1);
    }

    /**
     * Structure errors are wrapped unchecked, so they reach the callers' `RuntimeException`
     * handlers like a generator failure.
     */
    private void merge(Forest forest, long under, long after) {
      try {
        myForest.mergeForest(forest, under, after);
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    }

    private void move(long row, long under, long after) {
      // Skips a move when the row is already the last child of the target, because the target's
      // last child is the row itself.
      if (row == after) return;
      try {
        myForest.moveSubtree(row, under, after);
      } catch (StructureException e) {
        throw new IllegalStateException(e);
      }
    }

    @Nullable
    private StructureRow getRow(long rowId) {
      // Fragment rows are read first; a row the manager doesn't have becomes null, and callers
      // skip it.
      if (myFragmentRows != null && myFragmentRows.containsKey(rowId)) return myFragmentRows.get(rowId);
      try {
        return myRowManager.getRow(rowId);
      } catch (MissingRowException e) {
        return null;
      }
    }

    /**
     * The run goes on after a failure; only the health changes.
     */
    private void failed(GeneratorDriver driver, RuntimeException e) {
      logger.warn("generator " + driver + " failed", e);
      myHealthy = false;
    }

    /**
     * Gives a live view over the given forest; it is not a snapshot. Row lookups check the
     * fragment map before the row manager.
     */
    ItemForest view(Forest forest) {
      return new ItemForest() {
        @NotNull
        @Override
        public Forest getForest() {
          return forest;
        }

        @NotNull
        @Override
        public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
          StructureRow row = myFragmentRows == null ? null : myFragmentRows.get(rowId);
          return row != null ? row : myRowManager.getRow(rowId, access);
        }

        @Override
        public void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
          @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
        {
          if (myFragmentRows == null) {
            myRowManager.scanRows(rows, sorted, access, missingCollector, iteratee);
            return;
          }
          // In fragment mode, a null row list scans nothing, and rows are visited in the given
          // order whatever `sorted` says.
          if (rows == null) return;
          for (com.almworks.integers.LongIterator it : rows) {
            StructureRow row;
            try {
              row = getRow(it.value(), access);
            } catch (MissingRowException e) {
              // A missing row is rethrown unless there is a collector to receive its id.
              if (missingCollector == null) throw e;
              missingCollector.add(it.value());
              continue;
            }
            // The scan stops as soon as the iteratee returns false.
            if (!iteratee.test(row)) return;
          }
        }
      };
    }

    /**
     * The context of one generator in this generation.
     */
    private final class Context implements GeneratorDriver.RefreshContext {
      /**
       * Keys this generator's persistent objects.
       */
      private final long myGeneratorRow;

      Context(long generatorRow) {
        myGeneratorRow = generatorRow;
      }

      @Nullable
      @Override
      public GeneratorDriver getCreator(long rowId) {
        // Shows only the rows made so far in this run.
        return myCreators.get(rowId);
      }

      @Nullable
      @Override
      @SuppressWarnings("unchecked")
      public <T> T getObject(@NotNull Object key) {
        // Stored per generator row in the caller's map, so the values survive into the next
        // generation.
        Map<Object, Object> objects = myObjects.get(myGeneratorRow);
        return objects == null ? null : (T) objects.get(key);
      }

      @Override
      public void putObject(@NotNull Object key, @Nullable Object value) {
        myObjects.computeIfAbsent(myGeneratorRow, k -> new HashMap<>()).put(key, value);
      }

      @NotNull
      @Override
      public ItemForest previewForest() {
        // Live: it reflects later changes to the working forest, not a copy of it.
        return view(myForest);
      }

      @Nullable
      @Override
      @SuppressWarnings("unchecked")
      public <T> T getTempObject(@NotNull Object key) {
        // Temporary objects are shared by every generator in this run, not kept per generator.
        return (T) myTemp.get(key);
      }

      @Override
      public void putTempObject(@NotNull Object key, @Nullable Object value) {
        myTemp.put(key, value);
      }

      @Override
      public void addItemChangeFilter(@NotNull ItemChangeFilter filter) {
        // Filters and checkers are collected into the `Result` for the caller.
        myFilters.add(filter);
      }

      @Override
      public void addUpdateChecker(@NotNull StructureGenerator.UpdateChecker checker) {
        myCheckers.add(checker);
      }

      @NotNull
      @Override
      public ItemVersionUpdate itemsUpdate() {
        // Reports changes since the previous generation's version; with none, the update is total.
        return getItemsUpdate(myLastItemsVersion);
      }

      @NotNull
      @Override
      public ItemVersionUpdate itemsUpdate(@NotNull DataVersion sinceVersion) {
        return myItemTracker.getUpdate(sinceVersion);
      }

      @Override
      public void addHitLimit(int limit) {
        logger.debug("generator row " + myGeneratorRow + " reached its limit of " + limit + " rows");
        // Marks the run unhealthy but lets generation go on.
        myHealthy = false;
      }

      @Override
      public int getCurrentLevel() {
        // Reads the shared level at call time, so it is 0 outside `extend`.
        return myLevel;
      }

      @NotNull
      @Override
      public LongList getCurrentLevelRows() {
        return myLevelRows;
      }

      @Override
      public boolean isBreadthFirstTraversalEnabled() {
        // Matches `extend`, which works through the rows level by level.
        return true;
      }
    }
  }

  private static ArrayForest single(long rowId) {
    // Builds a one-row forest with the row at depth 0, used to append a group row.
    return new ArrayForest(LongArray.create(rowId), IntArray.create(0), true);
  }
}
