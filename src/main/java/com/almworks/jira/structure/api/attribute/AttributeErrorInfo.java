/*
 * Immutable record of one failed attribute load. The attribute spec is required, while the row id,
 * the item identity and the cause may each be null. toString joins all four into one line.
 */
package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failure to load an attribute for a row or item.
 */
public final class AttributeErrorInfo {
  @NotNull
  private final AttributeSpec<?> myAttributeSpec;
  @Nullable
  private final Long myRowId;
  @Nullable
  private final ItemIdentity myItemId;
  @Nullable
  private final Throwable myCause;

  public AttributeErrorInfo(@NotNull AttributeSpec<?> attributeSpec, @Nullable Long rowId, @Nullable ItemIdentity itemId,
    @Nullable Throwable cause)
  {
    myAttributeSpec = attributeSpec;
    myRowId = rowId;
    myItemId = itemId;
    myCause = cause;
  }

  @NotNull
  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }

  @Nullable
  public Long getRowId() {
    return myRowId;
  }

  @Nullable
  public ItemIdentity getItemId() {
    return myItemId;
  }

  @Nullable
  public Throwable getCause() {
    return myCause;
  }

  @Override
  public String toString() {
    // Null parts print as the word null: a spec with row 12, no item and no cause prints as the
    // spec's text followed by " row 12 item null: null".
    return myAttributeSpec + " row " + myRowId + " item " + myItemId + ": " + myCause;
  }
}
