/*
 * Maps item type keys to integer ids that are stored as database rows, and maps ids back to keys.
 * Both directions are cached in two concurrent maps that remember always fills together.
 * getOrCreateTypeId reads the cache without a lock and, on a miss, finds or creates the row under
 * this object's monitor. getTypeKey fills the cache from the row with the given ID. clearCaches
 * empties both maps, and later calls reload entries from the database.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.db.ItemTypeRegistrationAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;

import static com.almworks.structure.commons.db.AOHelper.whereEq;

/**
 * Keeps the ids of item types in ItemTypeRegistrationAO, one row per type key; the row's ID is the
 * type id. Registrations are never removed, so the cached ones stay valid until the database is
 * replaced.
 */
public class AOBasedItemTypeRegistry implements ItemTypeRegistry, CachingComponent {
  private final AOHelper myAO;
  /**
   * Key to id; myKeys below holds the same pairs the other way round, so a registration cached
   * through one method is found by the other.
   */
  private final Map<String, Integer> myIds = new ConcurrentHashMap<>();
  private final Map<Integer, String> myKeys = new ConcurrentHashMap<>();

  public AOBasedItemTypeRegistry(AOHelper ao) {
    myAO = ao;
  }

  @Override
  public int getOrCreateTypeId(@NotNull String itemType) {
    Integer id = myIds.get(itemType);
    // Fast path: a cached key returns without locking or querying the database.
    if (id != null) return id;
    // Inside the lock the find-then-create sequence runs for one key at a time on this node, so a
    // thread that waited here finds the row the previous one created instead of inserting a
    // second.
    synchronized (this) {
      id = findId(itemType);
      if (id == null) {
        try {
          id = myAO.create(ItemTypeRegistrationAO.class, new DBParam(ItemTypeRegistrationAO.KEY, itemType)).getID();
        } catch (StorageSubsystemException e) {
          // another node may have registered the key meanwhile: the key is unique
          id = findId(itemType);
          // If the retried lookup still finds nothing, the create failed for a reason other than a
          // duplicate key, and the original exception propagates.
          if (id == null) throw e;
        }
      }
      // Found and newly created ids are cached the same way.
      remember(itemType, id);
      return id;
    }
  }

  @NotNull
  @Override
  public String getTypeKey(int typeId) throws ItemTypeNotFoundException {
    String key = myKeys.get(typeId);
    if (key != null) return key;
    ItemTypeRegistrationAO ao = myAO.get(ItemTypeRegistrationAO.class, typeId);
    // An ID with no row is reported as an exception rather than null, matching the @NotNull
    // result.
    if (ao == null) throw new ItemTypeNotFoundException("item type #" + typeId + " is not registered");
    remember(ao.getKey(), typeId);
    return ao.getKey();
  }

  private Integer findId(String itemType) {
    List<ItemTypeRegistrationAO> found = myAO.find(ItemTypeRegistrationAO.class, whereEq(ItemTypeRegistrationAO.KEY, itemType));
    // Returns null when no row has the key, which tells the caller to create one.
    return found.isEmpty() ? null : found.get(0).getID();
  }

  private void remember(String itemType, int id) {
    myIds.put(itemType, id);
    myKeys.put(id, itemType);
  }

  @Override
  public void clearCaches() {
    myIds.clear();
    myKeys.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }
}
