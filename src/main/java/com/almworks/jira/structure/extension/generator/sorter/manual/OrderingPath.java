/*
 * Holds the chain of ancestor items of a row, each flagged as a group or not, and turns it into
 * the path string used in ordering keys. PathBuilder adds ancestors starting at the direct parent
 * and walking upward. Because add prepends, the deque reads from the topmost ancestor down to the
 * direct parent.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.commons.rest.ItemSerializer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Path of parent items used to calculate the key of an ordering.
 */
@NotThreadSafe
class OrderingPath {
  private static final String ROOT = "root";
  private final ItemSerializer myItemSerializer;
  private final boolean myGroupsPath;
  private final Deque<Pair<ItemIdentity, Boolean>> myItems;

  private OrderingPath(ItemSerializer itemSerializer, boolean isGroupsPath, Deque<Pair<ItemIdentity, Boolean>> items) {
    myItemSerializer = itemSerializer;
    myGroupsPath = isGroupsPath;
    myItems = items;
  }

  OrderingPath(ItemSerializer itemSerializer, boolean isGroupsPath) {
    this(itemSerializer, isGroupsPath, new ArrayDeque<>());
  }

  void add(ItemIdentity itemId, boolean isGroup) {
    // Prepending keeps the top-first order when callers add the nearest parent first.
    myItems.addFirst(Pair.of(itemId, isGroup));
  }

  boolean removeLastGroup() {
    // The last element is the direct parent; it is removed only when flagged as a group, and the
    // return value tells the caller whether anything was removed.
    if (!myItems.isEmpty() && myItems.getLast().getRight()) {
      myItems.removeLast();
      return true;
    } else {
      return false;
    }
  }

  boolean isGroupsPath() {
    return myGroupsPath;
  }

  OrderingPath nonGroupsCopy() {
    // Copies the deque, so later add or removeLastGroup calls on either path leave the other one
    // unchanged.
    return new OrderingPath(myItemSerializer, false, new ArrayDeque<>(myItems));
  }

  String getKey() {
    String key;
    if (myItems.isEmpty()) {
      key = ROOT;
    } else {
      key = myItems.stream()
        .map(it -> myItemSerializer.serializeItemId(it.getLeft()))
        .collect(Collectors.joining(","));
    }
    // For example, a groups path with no ancestors gives "root.gr", and two ancestors give their
    // serialized ids joined by a comma.
    return myGroupsPath ? key + ".gr" : key;
  }
}
