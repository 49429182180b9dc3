/*
 * Builds the children of each visible issue row at one generation level, reading child issue IDs
 * from a shared tree index and filling that index as it goes. The constructor first works out
 * which issues may be extended, then, when breadth-first traversal is on and the threshold is
 * positive, preloads children for the whole level at once. Both preload results are stored as temp
 * objects keyed by level, so all extender calls within one level reuse them. After that, extend
 * either replays cached children or runs a per-issue lookup and caches its result, and it reports
 * every parent and child to the change filter.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.row.RowUtil;

import java.util.ConcurrentModificationException;
import java.util.function.Function;
import java.util.function.LongFunction;

import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LevelPreloadingIssueExtenderFunction implements StructureGenerator.Extender.ExtenderFunction {
  private static final String CHILDREN_KEY_PREFIX = "children:";
  private static final String VALID_KEY_PREFIX = "valid:";

  /**
   * Null means no validator was given, so extend handles every issue row it is called with;
   * otherwise only issue IDs in this set get children.
   */
  @Nullable
  private final LongSet myValidIssues;
  @NotNull
  private final IssueExtenderChangeFilter myFilter;
  /**
   * Parent-to-children index obtained from the generation context. A parent whose preloaded child
   * list came back empty is stored with an empty list, so a null from getChildren means "not
   * loaded yet", not "no children".
   */
  @NotNull
  private final IntTreeIndex myCache;
  @NotNull
  private final LongFunction<LongList> myChildIssueIdsFunc;

  /**
   * The order matters: myValidIssues is computed before preloadLevel because the preload uses it
   * to pick parents. The context must be a GeneratorDriver.RefreshContext, or the cast fails.
   */
  public LevelPreloadingIssueExtenderFunction(@Nullable RowValidator validIssues, @NotNull IssueExtenderChangeFilter filter,
      @NotNull Function<? super LongSizedIterable, ? extends LongIterable> parentIds, @NotNull CachePreloader levelPreloader,
      @NotNull LongFunction<LongList> childIssueIdsFunc, int preloadThreshold, @NotNull StructureGenerator.GenerationContext context)
  {
    myCache = GeneratorUtil.getIssueTreeIndex(context, parentIds);
    GeneratorDriver.RefreshContext rc = (GeneratorDriver.RefreshContext) context;
    myValidIssues = preloadValidIssues(validIssues, rc, preloadThreshold);
    myFilter = filter;
    preloadLevel(myCache, rc, levelPreloader, myValidIssues, preloadThreshold);
    myChildIssueIdsFunc = childIssueIdsFunc;
  }

  /**
   * Takes row IDs and returns the issue IDs that extend treats as valid parents.
   */
  @FunctionalInterface
  @ThreadSafe
  public interface RowValidator {
    LongSet validate(LongList rows);
  }

  @FunctionalInterface
  @ThreadSafe
  public interface CachePreloader {
    void preload(IntTreeIndex cache, LongSizedIterable issueIds);
  }

  /**
   * With preload enabled, one validation runs per level for all its rows; without it, the preview
   * forest's roots are validated on each construction.
   */
  @Nullable
  private static LongSet preloadValidIssues(@Nullable RowValidator validIssues, @NotNull GeneratorDriver.RefreshContext rc,
      int threshold)
  {
    if (validIssues == null)
      return null;

    if (isPreloadEnabled(rc, threshold)) {
      // At level 2 the key is "valid:2". The first call computes it and clears "valid:1" and
      // "valid:3", so at most the current level's set stays held.
      return GeneratorUtil.computeTempIfAbsent(rc, levelKey(VALID_KEY_PREFIX, rc.getCurrentLevel()), key -> {
        clearOtherLevelsCache(VALID_KEY_PREFIX, rc.getCurrentLevel(), rc);
        return validIssues.validate(rc.getCurrentLevelRows());
      });
    }

    return validIssues.validate(rc.previewForest().getForest().getRoots());
  }

  /**
   * Runs once per level under the "children:<level>" key. The stored value is only the key itself,
   * which marks the level as done.
   */
  private static void preloadLevel(@NotNull IntTreeIndex cache, @NotNull GeneratorDriver.RefreshContext rc,
      @NotNull CachePreloader levelPreloader, @Nullable LongSet validIssues, int threshold)
  {
    if (isPreloadEnabled(rc, threshold)) {
      GeneratorUtil.computeTempIfAbsent(rc, levelKey(CHILDREN_KEY_PREFIX, rc.getCurrentLevel()), levelKey -> {
        // Parents are the level's visible issues with no cached children, or the validated issues
        // minus those already cached.
        LongSet parents = validIssues == null ? getLevelIssueIdsFiltered(rc, cache) : filterCached(validIssues, cache);
        // Example: with a threshold of 50 and 30 uncached parents, nothing is preloaded and each
        // issue later falls back to the per-issue lookup in extend.
        if (parents.size() >= threshold) {
          levelPreloader.preload(cache, parents);
          // Parents the bulk load found no children for get an empty list, so extend won't repeat
          // a lookup for them.
          parents.forEach(it -> {
            if (cache.getChildren(it.value()) == null)
              cache.add(it.value(), LongList.EMPTY);
          });
        }
        return levelKey;
      });
    }
  }

  /**
   * Returns a copy of parents with every parent already present in the cache removed; the input
   * set is left untouched.
   */
  private static LongSet filterCached(LongSet parents, IntTreeIndex cached) {
    WritableLongSet filtered = LongOpenHashSet.createFrom(parents);
    // Adapts the index's int iterator into the long iterator that removeAll expects.
    filtered.removeAll(new LongFindingIterator() {
      final IntIterator parents = cached.getAllParents();

      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        if (parents.hasNext()) {
          myNext = parents.nextValue();
          return true;
        }
        return false;
      }
    });
    return filtered;
  }

  /**
   * Level preloading needs both breadth-first traversal and a positive threshold; a threshold of 0
   * turns it off.
   */
  private static boolean isPreloadEnabled(GeneratorDriver.RefreshContext rc, int threshold) {
    return rc.isBreadthFirstTraversalEnabled() && threshold > 0;
  }

  /**
   * Removes only the two adjacent levels' entries.
   */
  private static void clearOtherLevelsCache(String keyPrefix, int currentLevel, @NotNull StructureGenerator.GenerationContext context) {
    context.putTempObject(levelKey(keyPrefix, currentLevel - 1), null);
    context.putTempObject(levelKey(keyPrefix, currentLevel + 1), null);
  }

  private static String levelKey(String prefix, int level) {
    return prefix + level;
  }

  @NotNull
  private static LongSet getLevelIssueIdsFiltered(@NotNull GeneratorDriver.RefreshContext context, IntTreeIndex cached) {
    ItemForest items = context.previewForest();
    LongList rootRowIds = context.getCurrentLevelRows();
    WritableLongSet parentIds = LongOpenHashSet.createForAdd(rootRowIds.size());
    rootRowIds.forEach(rowId -> {
      StructureRow row = items.getRow(rowId.value());
      if (RowUtil.isVisibleIssue(row)) {
        long itemId = row.getItemId().getLongId();
        // Issues whose children are already cached are skipped so they are not loaded again.
        if (cached.getChildren(itemId) == null) {
          parentIds.add(itemId);
        }
      }
    });
    return parentIds;
  }

  @Override
  public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
    long issueId = row.getItemId().getLongId();
    myFilter.recordIssue(issueId);
    if (myValidIssues == null || myValidIssues.contains(issueId)) {
      IntIterator cached = myCache.getChildren(issueId);
      if (cached != null) {
        for (IntIterator it : cached) {
          builder.nextRow(CoreIdentities.issue(it.value()));
          myFilter.recordChild(it.value());
        }
      } else {
        // Cache miss: fetch this issue's children alone and store them, so a later extend call for
        // the same issue uses the cache.
        LongList children = myChildIssueIdsFunc.apply(issueId);
        myCache.add(issueId, children);
        for (LongIterator it : children) {
          builder.nextRow(CoreIdentities.issue(it.value()));
          myFilter.recordChild(it.value());
        }
      }
    }
  }

  @Override
  public boolean isApplicableTo(StructureRow row) {
    return RowUtil.isVisibleIssue(row);
  }
}
