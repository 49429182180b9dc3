/*
 * A read-only item forest: `of` freezes the forest and keeps a map of only those given rows that
 * the forest holds. getRow and scanRows then look rows up in that map. The access mode is taken,
 * but no lookup uses it. A row id missing from the map either throws MissingRowException or, in
 * scanRows with a collector, is gathered instead.
 */
package com.almworks.jira.structure.api.forest.item;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An item forest that does not change: an immutable forest and the rows it holds. The rows give
 * their items as they were created; the access mode is not applied again.
 */
public final class ImmutableItemForest implements ItemForest {
  public static final ImmutableItemForest EMPTY = new ImmutableItemForest(ArrayForest.EMPTY, Collections.emptyMap());

  @NotNull
  private final Forest myForest;
  @NotNull
  private final Map<Long, StructureRow> myRows;

  private ImmutableItemForest(@NotNull Forest forest, @NotNull Map<Long, StructureRow> rows) {
    myForest = forest;
    myRows = rows;
  }

  /**
   * @param rows the rows of the forest by id; rows that are not in the forest are left out
   */
  @NotNull
  public static ImmutableItemForest of(@NotNull Forest forest, @NotNull Map<Long, StructureRow> rows) {
    // An immutable forest is shared as is. A mutable one is copied before being frozen, so later
    // changes by the caller do not reach this object.
    Forest copy = forest.isImmutable() ? forest : forest.copy().makeImmutable();
    Map<Long, StructureRow> map = new HashMap<>();
    // The loop walks the forest's rows, so map entries for ids outside the forest are dropped.
    // Forest rows with no map entry stay in the forest but are not found. With forest rows {1, 2}
    // and map keys {1, 3}, only 1 is kept, and getRow(2) throws.
    for (LongIterator it : copy.getRows()) {
      StructureRow row = rows.get(it.value());
      if (row != null) map.put(it.value(), row);
    }
    return new ImmutableItemForest(copy, Collections.unmodifiableMap(map));
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    StructureRow row = myRows.get(rowId);
    if (row == null) throw new MissingRowException(rowId);
    return row;
  }

  @Override
  public void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    // A null row list means there is nothing to scan, and the iteratee is never called.
    if (rows == null) return;
    for (LongIterator it : rows) {
      StructureRow row = myRows.get(it.value());
      if (row == null) {
        // Without a collector, the first missing id aborts the scan, after earlier rows have
        // already reached the iteratee. With a collector, missing ids are gathered and the scan
        // goes on.
        if (missingCollector == null) throw new MissingRowException(it.value());
        missingCollector.add(it.value());
      } else if (!iteratee.test(row)) {
        // The iteratee returning false stops the scan at once, and the remaining ids are not
        // looked up.
        return;
      }
    }
  }

  @Override
  public String toString() {
    return "ImmutableItemForest" + myForest;
  }
}
