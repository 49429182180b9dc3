/*
 * Tracks which items appear in more than one row of a forest, so callers can ask whether an item
 * is unique. invalidate only queues work under myLock, either the latest whole forest or a list of
 * incremental changes. getItemUniqueFunction applies that queue lazily through validate, but only
 * when the requested forest version equals the synced one. A full rebuild copies the forest and
 * counts every existing row; incremental work replays changes on that private copy, and
 * ChangeProcessor's insert and remove events adjust the counts. On a version mismatch, a one-off
 * scan of the caller's forest is used and the shared counters are left as they are.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestChangeEventHandler;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemCounts {
  private static final Logger logger = LoggerFactory.getLogger(ItemCounts.class);

  /**
   * Cap on queued incremental changes. With the default 20, holding 15 changes and receiving 6
   * more makes invalidate switch to a full rebuild.
   */
  private static final int MAX_PENDING_UPDATES = DarkFeatures.getInteger(
    "structure.attributes.itemCount.maxPendingUpdates", 20);
  private final RowManager myRowManager;

  /**
   * Replays queued changes onto myCurrentForest and, as the forest's event handler, keeps the
   * counts in step with inserted and removed rows.
   */
  private final ForestChange.Visitor myUpdateVisitor = new ChangeProcessor();

  private final Object myLock = new Object();

  /**
   * Every item that has at least one row in myCurrentForest.
   */
  private Set<ItemIdentity> myAllItems = new ItemIdentitySet();
  /**
   * Holds only items with two or more rows, mapped to their row count. Single-row items have no
   * entry, so the key set is exactly the set of duplicates.
   */
  private Map<ItemIdentity, Integer> myDuplicateCounts = new HashMap<>();
  /**
   * Cached unmodifiable copy of the duplicate keys. It is reset to null whenever an item enters or
   * leaves myDuplicateCounts and is rebuilt on the next request.
   */
  private Set<ItemIdentity> myCurrentDuplicateSet = null;

  /**
   * Copy made in recreateCounters and then updated in place by incremental changes, so the forest
   * that callers pass in is not modified here.
   */
  @NotNull
  private ArrayForest myCurrentForest = new ArrayForest();
  /**
   * Version that the queued updates bring the counters to; ZERO means the counters are not ready
   * yet.
   */
  private DataVersion mySyncedVersion = DataVersion.ZERO;

  /**
   * When non-null, the next validate rebuilds everything from this forest.
   */
  private Forest myPendingFullUpdate;
  private List<ForestChange> myPendingIncrementalUpdates = new ArrayList<>();

  ItemCounts(RowManager rowManager) {
    myRowManager = rowManager;
  }

  @Override
  public String toString() {
    return "itemCounts("+myAllItems.size()+(myPendingFullUpdate != null ? ",full" : (!myPendingIncrementalUpdates.isEmpty() ? ",[" + myPendingIncrementalUpdates.size() + "]" : ""))+","+mySyncedVersion+")";
  }

  /**
   * Invalidate the counters as the result of a forest update.
   */
  void invalidate(VersionedForestUpdateWithGenerationMeta updateWithGenerationMeta, DataVersion previousVersion) {
    VersionedForestUpdate update = updateWithGenerationMeta.getUpdate();
    if (update.isEmpty()) {
      return;
    }
    synchronized (myLock) {
      // A non-incremental update gives null here, which forces the full path.
      final List<ForestChange> updates = update.isIncremental() ? update.asIncremental().getUpdates() : null;
      // ensure we never get out of sync and remain incremental forever: if too many changes, ignore them and invalidate everything
      boolean fullUpdate = myPendingFullUpdate != null || !previousVersion.equals(mySyncedVersion) || updates == null || (myPendingIncrementalUpdates.size() + updates.size() > MAX_PENDING_UPDATES);
      // A full update is chosen when a rebuild is already pending, when previousVersion differs
      // from the synced version (an update was missed), when the update is not incremental, or
      // when the queue would exceed the cap.
      if(fullUpdate) {
        // Only the latest forest is kept; it supersedes any changes queued earlier.
        myPendingFullUpdate = update.getLatest().getForest();
        myPendingIncrementalUpdates.clear();
      } else {
        myPendingIncrementalUpdates.addAll(updates);
      }
      // The version advances now, although nothing is applied until getItemUniqueFunction calls
      // validate.
      mySyncedVersion = update.getVersion();
    }
  }

  /**
   * Returns a function indicating if a given item does NOT have duplicates in this forest
   */
  Function<ItemIdentity, Boolean> getItemUniqueFunction(Forest forest, DataVersion forestVersion) {
    Set<ItemIdentity> currentDuplicates;
    synchronized (myLock) {
      // if counters are not ready yet (which probably means this is first request for this calculation and we don't have foreknowledge)
      if (DataVersion.ZERO.equals(mySyncedVersion)) {
        // Seeds from the caller's forest on first use, so the version check below matches.
        myPendingFullUpdate = forest;
        myPendingIncrementalUpdates.clear();
        mySyncedVersion = forestVersion;
      }

      // The shared counters are used only when the versions are equal; in that case the queue is
      // applied and the cached set is reused.
      if (mySyncedVersion.equals(forestVersion)) {
        // we can be sure that counters are exactly up to date
        validate();
        // validate resets the version to ZERO when an incremental replay fails, so the counters
        // are rebuilt from the caller's forest.
        if (DataVersion.ZERO.equals(mySyncedVersion)) {
          myPendingFullUpdate = forest;
          mySyncedVersion = forestVersion;
          validate();
        }
        // Built lazily and reused by later calls until addItem or removeItem sets it to null; when
        // there are no duplicates, Collections.emptySet is used.
        if(myCurrentDuplicateSet == null) {
          Set<ItemIdentity> keys = myDuplicateCounts.keySet();
          myCurrentDuplicateSet = keys.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new ItemIdentitySet(keys));
        }
        currentDuplicates = myCurrentDuplicateSet;
      } else {
        logger.debug("concurrent request for a different version of forest: " + forestVersion + " vs " + mySyncedVersion);
        currentDuplicates = null;
      }
    }

    // On a mismatch the scan runs outside the lock, so it does not hold up other callers.
    final Set<ItemIdentity> duplicates = currentDuplicates != null ? currentDuplicates : getDuplicates(forest);
    return itemId -> !duplicates.contains(itemId);
  }

  /**
   * Single pass: the second and later sightings of an item mark it as a duplicate. For example,
   * rows with items A, B, A, A yield {A}.
   */
  private Set<ItemIdentity> getDuplicates(Forest forest) {
    Set<ItemIdentity> scanned = new HashSet<>(forest.size());
    Set<ItemIdentity> duplicates = new HashSet<>();
    myRowManager.scanAllExistingRows(forest.getRows(), row -> {
      ItemIdentity itemId = row.getItemId();
      if(!scanned.add(itemId)) {
        duplicates.add(itemId);
      }
    });
    return Collections.unmodifiableSet(duplicates);
  }

  /**
   * The else-if applies either a full rebuild or the incremental queue in each call, and a pending
   * full rebuild wins.
   */
  private void validate() {
    assert Thread.holdsLock(myLock);
    if(myPendingFullUpdate != null) {
      recreateCounters();
    } else if(!myPendingIncrementalUpdates.isEmpty()) {
      updateCounters();
    }
  }

  private void recreateCounters() {
    assert Thread.holdsLock(myLock);
    // The forest is copied because ChangeProcessor later mutates myCurrentForest in place.
    myCurrentForest = myPendingFullUpdate.copy();
    myPendingFullUpdate = null;
    myDuplicateCounts.clear();
    myCurrentDuplicateSet = null;
    myAllItems.clear();
    // Each existing row goes through addItem, rebuilding myAllItems and myDuplicateCounts from
    // empty.
    myRowManager.scanAllExistingRows(myCurrentForest.getRows(), row -> addItem(row.getItemId()));
  }

  private void updateCounters() {
    assert Thread.holdsLock(myLock);

    // Changes are replayed in arrival order, because each one applies to the forest as the
    // previous change left it.
    try {
      for(ForestChange change : myPendingIncrementalUpdates) {
        change.accept(myUpdateVisitor);
      }
      myPendingIncrementalUpdates.clear();
    } catch(StructureRuntimeException e) {
      logger.warn("error updating ItemCounts", e);
      myPendingIncrementalUpdates.clear();
      // Counters are marked as not ready, so the caller reseeds them from its forest.
      mySyncedVersion = DataVersion.ZERO;
    }
  }

  /**
   * On an item's first sighting, compute adds it to myAllItems and returns null, so no map entry
   * is made. The second sighting stores 2 and later sightings increment, so an item seen three
   * times goes null, 2, 3.
   */
  private void addItem(ItemIdentity itemId) {
    assert Thread.holdsLock(myLock);
    myDuplicateCounts.compute(itemId, (i, count) -> {
      if(count != null) {
        assert count >= 2 : count + " " + itemId;
        assert myAllItems.contains(itemId) : count + " " + itemId;
        return count + 1;
      }
      if(!myAllItems.add(itemId)) {
        myCurrentDuplicateSet = null;
        return 2;
      }
      return null;
    });
  }

  /**
   * Mirror of addItem: a count of 3 becomes 2, a count of 2 drops the entry (the item stays in
   * myAllItems with one row), and an item without an entry leaves myAllItems.
   */
  private void removeItem(ItemIdentity itemId) {
    assert Thread.holdsLock(myLock);
    myDuplicateCounts.compute(itemId, (i, count) -> {
      if(count != null) {
        if(count <= 2) {
          assert count == 2 : count + " " + itemId;
          myCurrentDuplicateSet = null;
          return null;
        }
        return count - 1;
      }
      myAllItems.remove(itemId);
      return null;
    });
  }

  /**
   * Adds and removes pass this as the event handler, so the counts follow the rows inserted and
   * removed. Moves and reorders do not change which rows exist and need no counting.
   */
  private class ChangeProcessor implements ForestChange.Visitor, ForestChangeEventHandler {
    @Override
    public void visit(ForestChange.Add add) {
      try {
        myCurrentForest.mergeForest(add.getAddedForest(), add.getUnder(), add.getAfter(), this);
      } catch(StructureException e) {
        // Rethrown unchecked so it can leave the visitor; updateCounters catches it and drops the
        // queue.
        throw new StructureRuntimeException(e);
      }
    }

    @Override
    public void visit(ForestChange.Remove remove) {
      for(LongIterator ii : remove.getRemovedRows()) {
        myCurrentForest.removeSubtree(ii.value(), this);
      }
    }

    @Override
    public void visit(ForestChange.Move move) {
      move.apply(myCurrentForest);
    }

    @Override
    public void visit(ForestChange.Reorder reorder) {
      reorder.apply(myCurrentForest);
    }

    @Override
    public void beforeSubtreeRemoved(Forest forest, int fromIndex, int toIndex, Forest removedSubtree) {
      // Runs before the rows leave the forest; each removed existing row decrements its item's
      // count.
      myRowManager.scanAllExistingRows(removedSubtree.getRows(), row -> {
        ItemIdentity itemId = row.getItemId();
        removeItem(itemId);
      });
    }

    @Override
    public void afterForestInserted(Forest forest, int fromIndex, int toIndex, Forest insertedForest) {
      myRowManager.scanAllExistingRows(insertedForest.getRows(), row -> {
        ItemIdentity itemId = row.getItemId();
        addItem(itemId);
      });
    }
  }
}
