/*
 * Keeps a database table of (issue, structure, occurrence count) rows and a per-issue cache of the
 * sorted structure ids whose count is positive, used to answer whether an issue appears in a
 * structure. updateIndex turns sorted added and removed issue lists into net per-issue deltas with
 * getDeltas, applies each delta to the stored row by creating, updating or deleting it, then
 * invalidates either the touched cache keys or the whole cache. A full rebuild needs
 * reindexStarted to empty the table, reindexStructure for each structure to insert fresh rows, and
 * reindexFinished to drop the cache. On a cache miss, the inner IssueIndexIO loads one issue's
 * rows.
 */
package com.almworks.jira.structure.structure;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.db.IssueIndexAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedStructureIssueIndex implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedStructureIssueIndex.class);

  /**
   * Defaults to 1000; once added plus removed sizes reach it, updateIndex drops the whole cache
   * instead of one key per issue.
   */
  private final int myInvalidateAllThreshold = DarkFeatures.getInteger("structure.cache.invalidateAllThreshold", 1000);
  private final AOHelper myAO;
  private final IssueIndexIO myIndexIO = new IssueIndexIO();
  /**
   * Maps an issue id to its structure ids, sorted and unique, as built by IssueIndexIO.load; the
   * sorted order is what lets isIssueInStructure use sortedContains.
   */
  private final Cache<Long, LongList> mySortedStructuresByIssueCache;

  public AOBasedStructureIssueIndex(AOHelper ao, SyncToolsFactory syncToolsFactory) {
    myAO = ao;
    mySortedStructuresByIssueCache = syncToolsFactory.getCache("issueIndex", CommonCacheSettings.moderatelyExpiring("structure.issueindex.cache.timeout"), myIndexIO);
  }

  public boolean isIssueInStructure(Long issueId, Long structureId) {
    if (issueId == null || structureId == null)
      return false;
    // Non-positive ids answer false without touching the cache or the database.
    if (issueId <= 0 || structureId <= 0)
      return false;
    LongList structures = getStructuresWithIssue(issueId);
    return Util.sortedContains(structures, structureId);
  }

  public void clearIndexForStructure(long structureId) {
    myIndexIO.deleteForStructure(structureId);
    // Deleted rows may belong to any issue, so no single key can be invalidated.
    mySortedStructuresByIssueCache.invalidateAll();
  }

  public void updateIndex(long structureId, @NotNull LongList addedIssuesSorted, @NotNull LongList removedIssuesSorted) {
    if (addedIssuesSorted.isEmpty() && removedIssuesSorted.isEmpty())
      return;
    // Decided on the raw list sizes, counting duplicates and entries that cancel out.
    boolean invalidateAll = shouldInvalidateAll(addedIssuesSorted, removedIssuesSorted);
    // Example: added [5,5,7] and removed [7,9] give issues [5,9] with deltas [2,-1]; 7 nets to
    // zero and is left out.
    Pair<LongList, IntList> pair = getDeltas(addedIssuesSorted, removedIssuesSorted);
    LongList issues = pair.left();
    IntList deltas = pair.right();
    int size = issues.size();
    assert size == deltas.size() : issues + " " + deltas;
    for (int i = 0; i < size; i++) {
      long issue = issues.get(i);
      myIndexIO.updateIndexCount(structureId, issue, deltas.get(i));
      if(!invalidateAll) {
        // Invalidated after the row is written, so the next load sees the new count.
        mySortedStructuresByIssueCache.invalidate(issue);
      }
    }
    if (invalidateAll) {
      mySortedStructuresByIssueCache.invalidateAll();
    }
  }

  private Pair<LongList, IntList> getDeltas(@NotNull LongList addedIssuesSorted, @NotNull LongList removedIssuesSorted) {
    assert addedIssuesSorted.isSorted() : addedIssuesSorted;
    assert removedIssuesSorted.isSorted() : removedIssuesSorted;
    SortedCountingLongScanner added = new SortedCountingLongScanner(addedIssuesSorted.iterator());
    SortedCountingLongScanner removed = new SortedCountingLongScanner(removedIssuesSorted.iterator());


    // Long.MAX_VALUE marks an exhausted scanner, so the loop ends when both heads reach it and a
    // real id of Long.MAX_VALUE is never emitted.
    long addedIssue = added.nextValue();
    long removedIssue = removed.nextValue();

    // Only an initial size; the arrays grow if there are more distinct issues.
    int capacity = Math.max(addedIssuesSorted.size(), removedIssuesSorted.size());
    LongArray issues = new LongArray(capacity);
    IntArray deltas = new IntArray(capacity);

    while (addedIssue < Long.MAX_VALUE || removedIssue < Long.MAX_VALUE) {
      // Takes the smaller head; when both heads are equal, both branches below run and their
      // counts are netted.
      long issue = addedIssue < removedIssue ? addedIssue : removedIssue;
      int count = 0;
      if (issue == addedIssue) {
        count += added.getCount();
        addedIssue = added.nextValue();
      }
      if (issue == removedIssue) {
        count -= removed.getCount();
        removedIssue = removed.nextValue();
      }
      // Issues whose additions and removals cancel produce no database write.
      if (count != 0) {
        issues.add(issue);
        deltas.add(count);
      }
    }
    return Pair.pair(issues, deltas);
  }

  private boolean shouldInvalidateAll(LongList addedIssuesSorted, LongList removedIssuesSorted) {
    return addedIssuesSorted.size() + removedIssuesSorted.size() >= myInvalidateAllThreshold;
  }

  public LongList getStructuresWithIssue(long issueId) {
    try {
      return mySortedStructuresByIssueCache.get(issueId);
    } catch (Cache.LoadException e) {
      // A failed load is logged and reported as an empty list, so isIssueInStructure answers
      // false.
      logger.warn("cannot load structure index for issue " + issueId, e);
      return LongList.EMPTY;
    }
  }

  public void reindexStarted() {
    // The cache is not touched here; it is dropped in reindexFinished once all structures are
    // reinserted.
    myIndexIO.deleteAll();
  }

  public void reindexFinished() {
    mySortedStructuresByIssueCache.invalidateAll();
  }

  public void reindexStructure(long structureId, @NotNull LongList issuesSorted) {
    // With nothing removed, each delta is how many times the issue repeats in issuesSorted, e.g.
    // [4,4,6] gives 4→2 and 6→1, stored directly as occurrences.
    Pair<LongList, IntList> pair = getDeltas(issuesSorted, LongList.EMPTY);
    LongList issues = pair.left();
    IntList deltas = pair.right();
    int size = issues.size();
    assert size == deltas.size() : issues + " " + deltas;
    for (int i = 0; i < size; i++) {
      long issue = issues.get(i);
      // Creates rows without looking up existing ones; any duplicates are later trimmed by
      // getEntry.
      myIndexIO.insertIndexEntry(structureId, issue, deltas.get(i));
    }
  }

  @Override
  public void clearCaches() {
    mySortedStructuresByIssueCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {}

  /**
   * Walks a sorted iterator in runs of equal values: nextValue returns the current value and
   * records how often it repeats, leaving myNextValue on the next distinct value.
   */
  private static class SortedCountingLongScanner {
    private final LongIterator myIterator;

    private int myCount;
    private long myNextValue;

    private SortedCountingLongScanner(LongIterator iterator) {
      myIterator = iterator;
      // Primes the lookahead so the first nextValue has a value to count.
      myNextValue = next();
    }

    /**
     * Example: for 3,3,8 the calls return 3 with count 2, then 8 with count 1, then Long.MAX_VALUE
     * with count 0 on every later call.
     */
    public long nextValue() {
      long r = myNextValue;
      myCount = 0;
      while (myNextValue == r && myNextValue != Long.MAX_VALUE) {
        myCount++;
        myNextValue = next();
        // Catches unsorted input when assertions are enabled.
        assert myNextValue >= r : r + " " + myNextValue;
      }
      return r;
    }

    public int getCount() {
      return myCount;
    }

    private long next() {
      return myIterator.hasNext() ? myIterator.nextValue() : Long.MAX_VALUE;
    }
  }

  /**
   * Holds all database access for the index and serves as the cache loader.
   */
  private class IssueIndexIO implements Cache.Loader<Long, LongList> {
    public void updateIndexCount(long structureId, long issueId, int delta) {
      IssueIndexAO entry = getEntry(structureId, issueId);
      if (entry == null) {
        // A missing row is created with the delta itself as its count.
        myAO.create(IssueIndexAO.class,
          new DBParam("C_ISSUE_ID", issueId),
          new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(structureId)),
          new DBParam("C_OCCURRENCES", delta)
          );
      } else {
        int occurrences = entry.getOccurrences() + delta;
        // A row that reaches zero is deleted, so stored counts are never zero.
        if (occurrences == 0) {
          myAO.delete(IssueIndexAO.class, entry.getID());
        } else {
          entry.setOccurrences(occurrences);
          AOHelper.save(entry);
        }
      }
    }

    @Nullable
    private IssueIndexAO getEntry(long structureId, long issueId) {
      // Structure ids are stored as ints through CommonUtil.toInt.
      List<IssueIndexAO> entries = myAO.find(IssueIndexAO.class, AOHelper.whereEq("C_ISSUE_ID", issueId), AOHelper.whereEq("C_STRUCTURE_ID", CommonUtil.toInt(structureId)));
      // Duplicate rows for one pair are logged and all but the first deleted, so callers update a
      // single row.
      if (entries.size() > 1) {
        logger.warn("extraneous issue index entries for issue=" + issueId + ", structure=" + structureId + " – " + entries.size() + " entries");
        for (int i = 1; i < entries.size(); i++)
          myAO.delete(IssueIndexAO.class, entries.get(i).getID());
      }
      return entries.isEmpty() ? null : entries.get(0);
    }

    public void insertIndexEntry(long structureId, long issueId, int occurrences) {
      myAO.create(IssueIndexAO.class,
        new DBParam("C_ISSUE_ID", issueId),
        new DBParam("C_STRUCTURE_ID", CommonUtil.toInt(structureId)),
        new DBParam("C_OCCURRENCES", occurrences)
        );
    }

    @Override
    @NotNull
    public LongList load(@NotNull Long key) throws Exception {
      List<IssueIndexAO> entries = myAO.find(IssueIndexAO.class, AOHelper.whereEq("C_ISSUE_ID", key));
      if (entries.isEmpty())
        return LongList.EMPTY;
      LongArray array = new LongArray(entries.size());
      for (IssueIndexAO entry : entries) {
        // Only positive counts mark membership; sortUnique then orders the ids and merges
        // duplicates from repeated rows.
        if (entry.getOccurrences() > 0)
          array.add(entry.getStructureId());
      }
      array.sortUnique();
      return array;
    }

    public void deleteForStructure(long structureId) {
      myAO.delete(IssueIndexAO.class, AOHelper.whereEq("C_STRUCTURE_ID", CommonUtil.toInt(structureId)));
    }

    public void deleteAll() {
      // An empty condition array matches every row, clearing the whole table.
      myAO.delete(IssueIndexAO.class, new AOHelper.Where[0]);
    }
  }
}
