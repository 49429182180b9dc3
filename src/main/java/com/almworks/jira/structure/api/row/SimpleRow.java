/*
 * Holds a row's id, item identity and semantics, and resolves the item object on the first getItem
 * call according to the access mode. The result is cached under the instance lock even when it is
 * null, so the resolver is called at most once per row. isItemVisibleForSure lets package code see
 * whether an access-checked resolution has already found the item.
 */
package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row whose item object is resolved lazily through an {@link ItemResolver}, once per row.
 */
public class SimpleRow implements StructureRow {
  private final long myRowId;
  @NotNull
  private final ItemIdentity myItemId;
  private final long mySemantics;
  @Nullable
  private final ItemResolver myResolver;
  @NotNull
  private final ItemAccessMode myAccess;

  private Object myItem;
  /**
   * Kept apart from myItem because a resolved item may be null; without this flag a missing item
   * would be resolved again on every call.
   */
  private boolean myResolved;

  protected SimpleRow(long rowId, @NotNull ItemIdentity itemId, long semantics, @Nullable ItemResolver resolver,
    @NotNull ItemAccessMode access)
  {
    myRowId = rowId;
    myItemId = itemId;
    mySemantics = semantics;
    myResolver = resolver;
    myAccess = access;
  }

  @NotNull
  public static SimpleRow create(long rowId, @NotNull ItemIdentity itemId, long semantics, @Nullable ItemResolver resolver) {
    return create(rowId, itemId, semantics, resolver, ItemAccessMode.NORMAL_ACCESS);
  }

  @NotNull
  public static SimpleRow create(long rowId, @NotNull ItemIdentity itemId, long semantics, @Nullable ItemResolver resolver,
    @NotNull ItemAccessMode access)
  {
    return new SimpleRow(rowId, itemId, semantics, resolver, access);
  }

  @Override
  public long getRowId() {
    return myRowId;
  }

  @NotNull
  @Override
  public ItemIdentity getItemId() {
    return myItemId;
  }

  @Override
  public long getSemantics() {
    return mySemantics;
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    Object item = getItem0();
    return itemClass.isInstance(item) ? itemClass.cast(item) : null;
  }

  /**
   * True when the item has already been resolved with the access check and was found.
   */
  boolean isItemVisibleForSure() {
    // Takes the same lock as getItem0, so myResolved and myItem are read as a consistent pair.
    synchronized (this) {
      return myResolved && myItem != null && myAccess == ItemAccessMode.NORMAL_ACCESS;
    }
  }

  @Nullable
  private synchronized Object getItem0() {
    if (!myResolved) {
      // With no resolver, or with ITEM_NOT_NEEDED, the item stays null but is still marked
      // resolved.
      if (myResolver != null && myAccess != ItemAccessMode.ITEM_NOT_NEEDED) {
        // SKIP_ACCESS_CHECK uses resolveUnchecked; any other mode that gets here is NORMAL_ACCESS
        // and uses resolveItem.
        myItem = myAccess == ItemAccessMode.SKIP_ACCESS_CHECK
          ? myResolver.resolveUnchecked(myItemId, Object.class)
          : myResolver.resolveItem(myItemId, Object.class);
      }
      myResolved = true;
    }
    return myItem;
  }

  @Override
  public String toString() {
    // Semantics is printed only when non-zero, so a row with id 7 and semantics 3 prints as
    // "row:7(" followed by the item id, ", 3)".
    return "row:" + myRowId + "(" + myItemId + (mySemantics != 0 ? ", " + mySemantics : "") + ")";
  }
}
