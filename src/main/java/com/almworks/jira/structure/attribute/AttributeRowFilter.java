/*
 * Contract for narrowing raw requested rows to those requested and visible, answering per-row
 * visibility queries, and checking visibility of newly appearing rows.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface AttributeRowFilter {
  LongList filterRequestedRows(@NotNull LongList rawRows, @Nullable AttributeValuesReceiver valuesReceiver);
  boolean isRowRequestedAndVisible(long row);
  boolean isInvisible(long row);
  void checkNewRowsVisibility(@NotNull LongIterable rows);
}
