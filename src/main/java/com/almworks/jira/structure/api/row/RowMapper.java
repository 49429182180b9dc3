package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps rows that are not in a forest to the rows of the forest they stand for, e.g. transient
 * rows from an older generation to their counterparts.
 */
public interface RowMapper {
  /**
   * @return the row of the forest, or 0 if there is none
   */
  long mapRow(long row);

  @NotNull
  Mapping map(@NotNull LongList rows);

  class Mapping {
    @NotNull
    private final LongList myRows;
    @Nullable
    private final LongLongMap myMap;

    private Mapping(@NotNull LongList rows, @Nullable LongLongMap map) {
      myRows = rows;
      myMap = map;
    }

    @NotNull
    public static Mapping identical(@NotNull LongList rows) {
      return new Mapping(rows, null);
    }

    /**
     * @param original the requested rows
     * @param mapped the mapped rows, without those that could not be mapped
     * @param map from the requested rows that changed to their mapped rows
     */
    @NotNull
    public static Mapping mapped(@NotNull LongList original, @NotNull LongList mapped, @NotNull LongLongMap map) {
      return new Mapping(mapped, map);
    }

    @NotNull
    public LongList getRows() {
      return myRows;
    }

    /**
     * @return the requested rows that changed, with their mapped rows; null if none changed
     */
    @Nullable
    public LongLongMap getMap() {
      return myMap;
    }
  }
}
