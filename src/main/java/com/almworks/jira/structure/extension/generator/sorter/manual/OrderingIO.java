/*
 * Persists manual sorter orderings as one database row per key, where a key is the generator id
 * and an ordering path joined by a dot, and the value is the list of item identities serialized
 * into one comma-separated string. The class is also the cache loader: load reads the row for a
 * key and parses it back into identities. Writes go through the map-taking update, which handles
 * each path on its own. It deletes the row when the new ordering is empty, creates one when none
 * exists, or else overwrites the first match and removes any duplicates.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.db.OrderAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialize and store ordering in DB. Cache and load.
 */
public class OrderingIO implements Cache.Loader<String, List<ItemIdentity>> {
  private static final Logger logger = LoggerFactory.getLogger(OrderingIO.class);
  /**
   * Separator between serialized items; parseOrdering splits the stored string on this same
   * character.
   */
  private static final String PATH_DELIMITER = ",";
  private static final String KEY_DELIMITER = ".";
  /**
   * Marker stored in place of an empty joined string; parseOrdering reads it back as an empty
   * list.
   */
  private static final String EMPTY_LIST = "-";

  private final AOHelper myActiveObjects;
  private final ItemSerializer myItemSerializer;
  private final ItemIdentityParser myItemParser;

  public OrderingIO(AOHelper ao, ItemTypeRegistry itemTypeRegistry, RowManager rowManager) {
    myItemSerializer = new ItemSerializer(itemTypeRegistry, rowManager);
    myItemParser = new ItemIdentityParser(itemTypeRegistry);
    myActiveObjects = ao;
  }

  /**
   * Builds string key for cache and DB
   *
   * @param generatorId sorter id, used as discriminator
   * @param path order path which unique identify ordering
   * @return key in {@code "\d+\." + path} format
   */
  public static String buildKey(long generatorId, String path) {
    // For example, generator 42 and path "root" give "42.root", and a groups path gives
    // "42.root.gr".
    return String.format("%d%s%s",generatorId, KEY_DELIMITER, path);
  }

  @Override
  @NotNull
  public List<ItemIdentity> load(@NotNull String key) throws Exception {
    List<OrderAO> records = myActiveObjects.find(OrderAO.class, AOHelper.whereEq("C_KEY", key));
    // Only the first matching row is read, and a key with no row yields an empty list instead of
    // null.
    return !Iterables.isEmpty(records) ? parseOrdering(records.get(0).getOrdering()) : Collections.emptyList();
  }

  private void create(long generatorId, @NotNull String key, @NotNull List<ItemIdentity> ordering) {
    myActiveObjects.create(OrderAO.class,
      new DBParam("C_SORTER_ID", generatorId),
      new DBParam("C_KEY", key),
      new DBParam("C_ORDERING", serializeOrdering(ordering)));
  }

  /**
   * Update ordering for single path
   *
   * @param generatorId sorter id, used as discriminator
   * @param path order path which unique identify ordering
   * @param ordering ordering to save
   */
  private void update(long generatorId, @NotNull String path, @NotNull List<ItemIdentity> ordering) {
    String key = buildKey(generatorId, path);
    AOHelper.Where condition = AOHelper.whereEq("C_KEY", key);
    // An empty ordering removes the row instead of storing the empty marker, so a later load
    // returns its empty-list fallback.
    if (Iterables.isEmpty(ordering)) {
      // delete empty ordering
      myActiveObjects.delete(OrderAO.class, condition);
    } else {
      List<OrderAO> records = myActiveObjects.find(OrderAO.class, condition);
      if (Iterables.isEmpty(records)) {
        create(generatorId, key, ordering);
      } else {
        // Keys are meant to be unique; when several rows share one, the first is rewritten and the
        // rest are deleted below.
        OrderAO record = records.get(0); // first entry
        record.setOrdering(serializeOrdering(ordering));
        AOHelper.save(record);
        // remove extra entries
        deleteRecords(Iterables.skip(records, 1));
      }
    }
  }

  /**
   * Update ordering for multiple paths
   *
   * @param generatorId sorter id, used as discriminator
   * @param orderingMap map(path, ordering)
   */
  public void update(long generatorId, @NotNull Map<String, List<ItemIdentity>> orderingMap) {
    for (Map.Entry<String, List<ItemIdentity>> entry : orderingMap.entrySet()) {
      update(generatorId, entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  private String serializeOrdering(@NotNull List<ItemIdentity> ordering) {
    // Each identity is turned into a string by the item serializer and the results are joined, so
    // three items give three serialized ids separated by two commas.
    String result = StringUtils.join(Iterables.transform(ordering, myItemSerializer.getSerializeFunction()), PATH_DELIMITER);
    return result.isEmpty() ? EMPTY_LIST : result;
  }

  @NotNull
  private List<ItemIdentity> parseOrdering(@NotNull String ordering) {
    if (EMPTY_LIST.equals(ordering)) return Collections.emptyList();
    // Parts that the parse function maps to null are dropped, so the result can be shorter than
    // the number of comma-separated parts.
    return Lists.newArrayList(Iterables.filter(
      Iterables.transform(Arrays.asList(ordering.split(PATH_DELIMITER)), myItemParser.getParseFunction()),
      Predicates.notNull()));
  }

  private void deleteRecords(@NotNull Iterable<OrderAO> records) {
    if (!Iterables.isEmpty(records)) {
      // Only reached when more than one row matched a single key.
      logger.warn("Ordering uniqueness is broken: Extra records have found, they will be removed");
      myActiveObjects.delete(OrderAO.class, Iterables.toArray(records, OrderAO.class));
    }
  }
}
