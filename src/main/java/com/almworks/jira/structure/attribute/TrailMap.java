/*
 * Records which cache keys depend on single items, on item types or on all items. Later it hands
 * back the keys touched by a set of changed items. addTrail spreads a key over the matching maps,
 * and walkTrail removes matching keys and emits them. A shared counter tracks registrations so
 * callers can check a size limit. Every public method locks the instance, so the consumer runs
 * under that lock.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TrailMap<K> {
  private static final int KEYS_LIMIT = DarkFeatures.getInteger("structure.attribute.trailKeysLimit", 50_000);

  private final Supplier<Set<K>> mySetFactory;
  @Nullable
  private Map<ItemIdentity, Set<K>> myItemTrails;
  @Nullable
  private Map<String, Set<K>> myTypeTrails;
  @Nullable
  private Set<K> myAllItemsTrails;
  /**
   * Counts registrations rather than distinct keys, so a key recorded under two items counts
   * twice. It rises only when a set really gains the key and falls by the size of each set
   * drained.
   */
  private int myRegisteredKeys = 0;

  TrailMap(Supplier<Set<K>> setFactory) {
    mySetFactory = setFactory;
  }

  public synchronized boolean isLimitReached() {
    return myRegisteredKeys >= KEYS_LIMIT;
  }

  public synchronized void addTrail(@NotNull K key, @Nullable TrailItemSet trail) {
    // A null trail records nothing, so walkTrail never returns this key.
    if (trail == null) {
      return;
    }
    trail.accept(new TrailItemSet.ReadVisitor() {
      @Override
      public void visitItem(ItemIdentity item) {
        if (myItemTrails == null) {
          myItemTrails = new HashMap<>();
        }
        register(myItemTrails, item, key);
      }

      @Override
      public void visitType(String type) {
        if (myTypeTrails == null) {
          myTypeTrails = new HashMap<>();
        }
        register(myTypeTrails, type, key);
      }

      @Override
      public void visitAll() {
        if (myAllItemsTrails == null) {
          myAllItemsTrails = mySetFactory.get();
        }
        register(myAllItemsTrails, key);
      }
    });
  }

  public synchronized void walkTrail(@NotNull Collection<ItemIdentity> items, QuickNonBlockingConsumer<K> consumer) {
    Set<K> allItemsTrails = myAllItemsTrails;
    // Keys that depend on all items are drained on every walk, even when the items collection is
    // empty. The set object itself is kept and reused.
    if (allItemsTrails != null) {
      deregisterAndConsumeAll(allItemsTrails, consumer);
    }
    Map<String, Set<K>> typeTrails = myTypeTrails;
    if (typeTrails != null) {
      Iterable<String> types = getTypes(items);
      for (String type : types) {
        deregisterAndConsumeAll(typeTrails, type, consumer);
      }
    }
    Map<ItemIdentity, Set<K>> itemTrails = myItemTrails;
    if (itemTrails != null) {
      // A key can be emitted more than once per walk: one registered for item A and for A's type
      // reaches the consumer twice, and the counter drops by 2.
      for (ItemIdentity item : items) {
        deregisterAndConsumeAll(itemTrails, item, consumer);
      }
    }
  }

  public synchronized void clear() {
    myItemTrails = null;
    myTypeTrails = null;
    myAllItemsTrails = null;
    myRegisteredKeys = 0;
  }

  private <V> void register(Map<V, Set<K>> trailMap, V mapKey, K cacheKey) {
    Set<K> keys = trailMap.computeIfAbsent(mapKey, k -> mySetFactory.get());
    register(keys, cacheKey);
  }

  private void register(@NotNull Set<K> keys, K cacheKey) {
    if (keys.add(cacheKey)) {
      myRegisteredKeys++;
    }
  }

  private <V> void deregisterAndConsumeAll(Map<V, Set<K>> trailMap, V mapKey, QuickNonBlockingConsumer<K> consumer) {
    // Removing the entry means a later addTrail for the same item or type starts with a fresh set.
    Set<K> keys = trailMap.remove(mapKey);
    if (keys != null) {
      deregisterAndConsumeAll(keys, consumer);
    }
  }

  private void deregisterAndConsumeAll(@NotNull Set<K> keys, QuickNonBlockingConsumer<K> consumer) {
    myRegisteredKeys -= keys.size();
    keys.forEach(consumer::consume);
    keys.clear();
  }

  private Iterable<String> getTypes(Collection<ItemIdentity> items) {
    // An ItemIdentitySet already knows its types; any other collection is scanned once to collect
    // its distinct types.
    if (items instanceof ItemIdentitySet) {
      return ((ItemIdentitySet) items).getItemTypes();
    } else {
      HashSet<String> types = new HashSet<>();
      for (ItemIdentity item : items) {
        types.add(item.getItemType());
      }
      return types;
    }
  }

  /**
   * Runs while the TrailMap lock is held, so implementations must return quickly and must not
   * block.
   */
  public interface QuickNonBlockingConsumer<T> {
    void consume(T value);
  }
}
