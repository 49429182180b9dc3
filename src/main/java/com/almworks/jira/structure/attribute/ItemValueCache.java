/*
 * Caches attribute values per item and keeps them current against item changes reported by an
 * ItemTracker. validate asks the tracker for changes since the last validated version and draws a
 * new sequence. It then invalidates cached states either wholesale for a full update or per
 * affected item, and records counts with the performance tracker. The tracker query runs outside
 * myLock, while reading and advancing myItemValidationVersion happen inside it.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ItemValueCache extends BaseValueCache<ItemIdentity, CachedAttributeState.ItemBased<?>> {
  private final ItemTracker myItemTracker;
  private final AttributePerformanceTracker myPerformanceTracker;

  private final ValueCacheListener myValueCacheListener;

  private final Object myLock = new Object();

  /**
   * Item version that cached entries were last validated against; it starts at ZERO, and the first
   * validate asks the tracker for changes from there.
   */
  @NotNull
  private DataVersion myItemValidationVersion = DataVersion.ZERO;
  private final CalculationSequence myItemSequence = new CalculationSequence("itemCache");

  public ItemValueCache(ItemTracker itemTracker, AttributePerformanceTracker performanceTracker,
    AttributeProcessRegistry attributeProcessRegistry, ValueCacheListener valueCacheListener)
  {
    super(attributeProcessRegistry);
    myItemTracker = itemTracker;
    myPerformanceTracker = performanceTracker;
    myValueCacheListener = valueCacheListener;
  }

  @Override
  protected AttributeProcessDimension getClearDimension() {
    return AttributeProcessDimension.forAll();
  }

  @Override
  protected AttributeProcessDimension getClearForUserDimension(@NotNull String userKey) {
    return AttributeProcessDimension.forUser(userKey);
  }

  @Override
  public <T> CachedAttributeState.ItemBased<T> createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> key) {
    return new CachedAttributeState.ItemBased<>(myValueCacheListener, loaderInfo, key);
  }

  @NotNull
  public ItemValidationMeta validate(AttributeProcess attributeProcess) throws AttributeProcessException {
    return CalculationSequence.withOverflowProtection(this::clear, () -> {
      DataVersion versionFrom;
      synchronized(myLock) {
        versionFrom = myItemValidationVersion;
      }
      // get update with lock released - potentially a long query
      ItemVersionUpdate update = myItemTracker.getUpdate(versionFrom);
      synchronized(myLock) {
        // A sequence is drawn on every call, including calls whose update is empty.
        DataVersion sequence = myItemSequence.next();
        // validate cache entries
        if(update.isEmpty()) {
          // An empty update leaves nothing to invalidate, and the version stays as it was read.
          assert update.getVersion().equals(versionFrom) : versionFrom + " " + update.getVersion();
          return new ItemValidationMeta(versionFrom, sequence);
        }
        invalidateByUpdate(update, sequence.getVersion(), attributeProcess);
        DataVersion newVersion = update.getVersion();
        // The lock was released during the query, so another call may already have advanced the
        // version. It is replaced only when the new version is later or the two are not
        // comparable.
        if(!newVersion.isComparable(myItemValidationVersion) || myItemValidationVersion.isBefore(newVersion)) {
          myItemValidationVersion = newVersion;
        }
        // Returns this update's version even when the stored version was not replaced.
        return new ItemValidationMeta(newVersion, sequence);
      }
    });
  }

  private void invalidateByUpdate(ItemVersionUpdate update, int sequence, AttributeProcess attributeProcess)
    throws AttributeProcessException
  {
    assert Thread.holdsLock(myLock);

    // A full update invalidates every value; an incremental update invalidates only the affected
    // items.
    if(update.isFull()) {
      myPerformanceTracker.count(AttributePerformanceEvent.ITEM_TOTAL_UPDATE);
      invalidateValues(sequence, attributeProcess);
    } else {
      Collection<ItemIdentity> items = update.getAffectedItems();
      myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE);
      myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE_ENTRIES, items.size());
      invalidateItems(items, sequence, attributeProcess);
    }
  }

  private void invalidateItems(Collection<ItemIdentity> items, int sequence, AttributeProcess attributeProcess)
    throws AttributeProcessException {
    // For each attribute the three invalidations are tried in order; a true result means the state
    // was handled, and the remaining steps are skipped.
    forEachAttribute((spec, state) -> {
      if(state.invalidateThroughLimit(sequence)) {
        return;
      }
      if(state.invalidateThroughTrail(items, sequence)) {
        return;
      }
      state.invalidateValues(items, sequence);
    }, attributeProcess);
  }
}
