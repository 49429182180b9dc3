package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Looks up rows by their ids.
 */
public interface RowRetriever {
  /** A missing-row collector that drops the missing rows, so a scan goes on without them. */
  LongCollector IGNORE_MISSING_ROWS = new LongCollector() {
    @Override
    public void add(long value) {}
  };

  @NotNull
  StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException;

  @NotNull
  default StructureRow getRow(long rowId) throws MissingRowException {
    return getRow(rowId, ItemAccessMode.NORMAL_ACCESS);
  }

  /**
   * Visits the rows in the given order until the iteratee returns false. A missing row goes to the
   * collector or, if there is none, fails the scan with {@link MissingRowException}.
   */
  void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException;

  default void scanAllRows(@Nullable LongIterable rows, @Nullable LongCollector missingCollector,
    @NotNull Consumer<StructureRow> consumer) throws MissingRowException
  {
    scanRows(rows, false, ItemAccessMode.NORMAL_ACCESS, missingCollector, row -> {
      consumer.accept(row);
      return true;
    });
  }

  default void scanAllExistingRows(@Nullable LongIterable rows, @NotNull Consumer<StructureRow> consumer) {
    scanAllExistingRows(rows, false, consumer);
  }

  default void scanAllExistingRows(@Nullable LongIterable rows, boolean sorted, @NotNull Consumer<StructureRow> consumer) {
    scanRows(rows, sorted, ItemAccessMode.ITEM_NOT_NEEDED, IGNORE_MISSING_ROWS, row -> {
      consumer.accept(row);
      return true;
    });
  }

  /**
   * Folds the existing rows, items resolved with the access check, into a value.
   */
  default <T> T reduceOverRows(@Nullable LongIterable rows, T initialValue, @NotNull BiFunction<StructureRow, T, T> function) {
    Object[] value = {initialValue};
    scanRows(rows, false, ItemAccessMode.NORMAL_ACCESS, IGNORE_MISSING_ROWS, row -> {
      //noinspection unchecked
      value[0] = function.apply(row, (T) value[0]);
      return true;
    });
    //noinspection unchecked
    return (T) value[0];
  }

  @NotNull
  default Set<ItemIdentity> collectItemIds(@Nullable LongIterable rows) {
    return ItemIdentitySet.collectItemIds(this, rows);
  }

  /**
   * Adds the ids of the issues in the given existing rows to the collector.
   */
  @NotNull
  default <C extends LongCollector> C collectIssueIds(@Nullable LongIterable rows, boolean sorted, @NotNull C collector) {
    scanAllExistingRows(rows, sorted, row -> {
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isIssue(itemId)) collector.add(itemId.getLongId());
    });
    return collector;
  }
}
