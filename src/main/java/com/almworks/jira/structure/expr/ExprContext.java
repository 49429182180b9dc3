package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the references to Jira functionality
 */
public interface ExprContext {
  /**
   * Get the value of the specified field of the item
   */
  @NotNull
  ExprValue getFieldValue(ItemIdentity item, String fieldName);

  /**
   * Batch form of getFieldValue for several items and one field.
   */
  @NotNull
  List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> items, @NotNull String fieldName);

  /**
   * Each of these conversions may return null, which callers must handle.
   */
  @Nullable
  String getStringValue(ExprValue value);

  @Nullable
  String getStringRepresentation(ExprValue value);

  @Nullable
  BigDecimal getNumberValue(ExprValue value);

  /**
   * Get an order object of the specified value
   */
  @NotNull
  ComparableTuple getOrder(ExprValue value);
}
