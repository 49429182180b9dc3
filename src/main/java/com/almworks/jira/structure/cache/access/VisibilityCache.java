package com.almworks.jira.structure.cache.access;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers, per filter key (user and security mode), whether an element matched a filter. An
 * element's answers are dropped when the item tracker reports a change of its item.
 */
public abstract class VisibilityCache {
  private final ItemTracker myItemTracker;
  private final int myConcurrencyLevel;
  private final Map<String, Map<Long, Boolean>> myCaches;
  private DataVersion myVersion = DataVersion.ZERO;

  protected VisibilityCache(ItemTracker itemTracker, int initialKeys, int concurrencyLevel) {
    myItemTracker = itemTracker;
    myConcurrencyLevel = concurrencyLevel;
    myCaches = new ConcurrentHashMap<>(initialKeys, 0.75f, concurrencyLevel);
  }

  /**
   * @return the element id of the item, or 0 if the item is not an element of this cache
   */
  protected abstract long getElement(@NotNull ItemIdentity item);

  /**
   * Drops the answers for the items changed since the last call.
   */
  public synchronized void validate() {
    ItemVersionUpdate update = myItemTracker.getUpdate(myVersion);
    if (update.isFull()) {
      myCaches.clear();
    } else if (!update.isEmpty()) {
      for (ItemIdentity item : update.getAffectedItems()) {
        long element = getElement(item);
        if (element != 0) {
          for (Map<Long, Boolean> cache : myCaches.values()) {
            cache.remove(element);
          }
        }
      }
    }
    myVersion = update.getVersion();
  }

  @Nullable
  public Boolean get(@NotNull String key, long element) {
    Map<Long, Boolean> cache = myCaches.get(key);
    return cache == null ? null : cache.get(element);
  }

  public void put(@NotNull String key, long element, boolean matches) {
    myCaches.computeIfAbsent(key, k -> new ConcurrentHashMap<>(16, 0.75f, myConcurrencyLevel)).put(element, matches);
  }

  public void remove(@NotNull String key) {
    myCaches.remove(key);
  }

  public void clear() {
    myCaches.clear();
  }

  /**
   * Elements are issue ids.
   */
  public static class ForIssues extends VisibilityCache {
    public ForIssues(ItemTracker itemTracker, int initialKeys, int concurrencyLevel) {
      super(itemTracker, initialKeys, concurrencyLevel);
    }

    @Override
    protected long getElement(@NotNull ItemIdentity item) {
      return CoreIdentities.isIssue(item) ? item.getLongId() : 0;
    }
  }
}
