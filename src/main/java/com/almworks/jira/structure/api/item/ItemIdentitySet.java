package com.almworks.jira.structure.api.item;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.row.RowRetriever;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * A set of item identities that also gives the ids of one item type at a time.
 */
public class ItemIdentitySet extends AbstractSet<ItemIdentity> {
  private final Set<ItemIdentity> myItems = new LinkedHashSet<>();

  public ItemIdentitySet() {}

  public ItemIdentitySet(@NotNull Collection<? extends ItemIdentity> items) {
    myItems.addAll(items);
  }

  /**
   * Collects the items of the existing rows; missing rows are skipped.
   */
  @NotNull
  public static ItemIdentitySet collectItemIds(@NotNull RowRetriever retriever, @Nullable LongIterable rows) {
    ItemIdentitySet r = new ItemIdentitySet();
    retriever.scanAllExistingRows(rows, row -> r.add(row.getItemId()));
    return r;
  }

  @Override
  public boolean add(ItemIdentity itemId) {
    return myItems.add(Objects.requireNonNull(itemId));
  }

  @Override
  public boolean contains(Object o) {
    return myItems.contains(o);
  }

  @Override
  public boolean remove(Object o) {
    return myItems.remove(o);
  }

  @Override
  public void clear() {
    myItems.clear();
  }

  @NotNull
  @Override
  public Iterator<ItemIdentity> iterator() {
    return myItems.iterator();
  }

  @Override
  public int size() {
    return myItems.size();
  }

  /**
   * @return the long ids of the items of the type
   */
  @NotNull
  public LongSizedIterable longIds(@NotNull String itemType) {
    LongArray r = new LongArray();
    for (ItemIdentity itemId : myItems) {
      if (itemId.isLongId() && itemType.equals(itemId.getItemType())) r.add(itemId.getLongId());
    }
    return r;
  }

  /**
   * @return the string ids of the items of the type
   */
  @NotNull
  public List<String> stringIds(@NotNull String itemType) {
    List<String> r = new ArrayList<>();
    for (ItemIdentity itemId : myItems) {
      if (itemId.isStringId() && itemType.equals(itemId.getItemType())) r.add(itemId.getStringId());
    }
    return r;
  }

  @NotNull
  public Set<String> getItemTypes() {
    Set<String> r = new LinkedHashSet<>();
    for (ItemIdentity itemId : myItems) {
      r.add(itemId.getItemType());
    }
    return r;
  }
}
