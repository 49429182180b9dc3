/*
 * Maintains a reverse index from items to the rows that show them, fed by successive row lists of
 * a forest. update skips a version it has already seen, and may drop the whole index when it has
 * grown much larger than the current row list. Otherwise it scans only rows not yet mapped, so
 * rows are added and not removed one by one. Issues are indexed by numeric id in a list-based map,
 * while other items map to a single Long or to a LongArray of rows, and getRows reads whichever
 * form applies.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongMinusIterator;
import com.almworks.integers.LongTreeSet;
import com.almworks.integers.WritableLongSortedSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.util.LongLongListAddReadMap;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ItemToForestRowMap {
  private static final LongIterable EMPTY = () -> LongIterator.EMPTY;

  /**
   * clear happens only when the mapped row count exceeds both rows.size() times this factor and
   * OVERLOAD_COUNT.
   */
  private static final int OVERLOAD_FACTOR = DarkFeatures.getInteger("structure.attribute.ItemToForestRowMap.overloadFactor", 2);
  private static final int OVERLOAD_COUNT = DarkFeatures.getInteger("structure.attribute.ItemToForestRowMap.overloadCount", 100);

  private final RowManager myRowManager;
  /**
   * Rows already indexed; later updates subtract them so that only new rows are scanned.
   */
  private final WritableLongSortedSet myMappedRows = new LongTreeSet();
  private final LongLongListAddReadMap myIssuesMap = new LongLongListAddReadMap();
  /**
   * The value is a Long for one row and becomes a LongArray once the item has a second row.
   */
  private final Map<ItemIdentity, Object> myNonIssueMap = new HashMap<>();
  /**
   * update returns at once when called again with this version.
   */
  @NotNull
  private DataVersion myLastForestVersion = DataVersion.ZERO;

  public ItemToForestRowMap(RowManager rowManager) {
    myRowManager = rowManager;
  }

  public void update(LongList rows, DataVersion forestVersion) {
    if(myLastForestVersion.equals(forestVersion)) {
      return;
    }
    myLastForestVersion = forestVersion;

    maybeClear(rows);

    // An empty index (on the first call or after clear) means every row is new, so no sorting or
    // subtraction is needed.
    boolean filtering = !myMappedRows.isEmpty();

    LongIterator ii;
    if(filtering) {
      // The rows are sorted in a copy so they can be subtracted from the sorted set of mapped
      // rows.
      LongArray sortedRows = new LongArray(rows);
      sortedRows.sort();
      ii = new LongMinusIterator(sortedRows.iterator(), myMappedRows.iterator());
    } else {
      ii = rows.iterator();
    }
    if(!ii.hasNext()) {
      return;
    }

    // When filtering, only the rows actually scanned are recorded; otherwise all input rows are
    // added at the end.
    LongArray rowsAdded = filtering ? new LongArray() : null;

    myRowManager.scanAllExistingRows(ii, filtering, row -> {
      ItemIdentity itemId = row.getItemId();
      // A loop-marker row is indexed under the item of the row it points to.
      if (CoreIdentities.isLoopMarker(itemId)) {
        itemId = myRowManager.getRow(itemId.getLongId()).getItemId();
      }
      long rowId = row.getRowId();
      if(rowsAdded != null) {
        rowsAdded.add(rowId);
      }

      if(CoreIdentities.isIssue(itemId)) {
        myIssuesMap.add(itemId.getLongId(), rowId);
      } else {
        myNonIssueMap.compute(itemId, (k, v) -> {
          if(v == null) {
            return rowId;
          }
          // For example, row 10 stores 10L, row 12 then replaces it with [10, 12], and a third row
          // is appended to the same array.
          if(v instanceof Long) {
            return LongArray.create(((Long) v).longValue(), rowId);
          }
          ((LongArray) v).add(rowId);
          return v;
        });
      }
    });

    if(rowsAdded == null) {
      myMappedRows.addAll(rows);
    } else {
      myMappedRows.addAll(rowsAdded);
    }
  }

  private void maybeClear(LongList rows) {
    int currentSize = myMappedRows.size();
    // For example, 500 mapped rows with 200 current rows gives 500 > 400 and 500 > 100, so the
    // index is rebuilt from scratch.
    if(currentSize > rows.size() * OVERLOAD_FACTOR && currentSize > OVERLOAD_COUNT) {
      clear();
    }
  }

  private void clear() {
    myMappedRows.clear();
    myNonIssueMap.clear();
    myIssuesMap.clear();
  }

  public Stream<ItemIdentity> getNonIssueIdentities() {
    return myNonIssueMap.keySet().stream();
  }

  /**
   * A null item or an unknown non-issue item gives an empty iterable. A single-row item gets an
   * iterable that yields its row once per iterator.
   */
  public LongIterable getRows(ItemIdentity item) {
    if(item == null) {
      return EMPTY;
    }
    if(CoreIdentities.isIssue(item)) {
      return myIssuesMap.get(item.getLongId());
    }
    Object obj = myNonIssueMap.get(item);
    if(obj == null) {
      return EMPTY;
    }
    if(obj instanceof Long) {
      long row = (Long) obj;
      // Each call creates a fresh iterator, so the returned iterable can be iterated more than
      // once.
      return () -> new LongFindingIterator() {
        boolean passed = false;

        @Override
        protected boolean findNext() throws ConcurrentModificationException {
          if(!passed) {
            myNext = row;
            passed = true;
            return true;
          }
          return false;
        }
      };
    }
    assert obj instanceof LongArray : obj;
    return (LongArray) obj;
  }
}
