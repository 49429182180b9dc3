/*
 * Holds a view's columns as an unchangeable list in display order. Each Column keeps a type key,
 * an optional header name and an unchangeable parameter map.
 */
package com.almworks.jira.structure.api.view;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a view shows: its columns, in order.
 */
public class ViewSpecification {
  @NotNull
  private final List<Column> myColumns;

  public ViewSpecification(@Nullable List<Column> columns) {
    // The list is copied before it is wrapped, so later changes to the caller's list don't reach
    // the specification; null gives no columns. The Column objects themselves are shared, not
    // copied.
    myColumns = columns == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(columns));
  }

  @NotNull
  public List<Column> getColumns() {
    return myColumns;
  }

  /**
   * A column: its type key, the name shown in its header and its parameters.
   */
  public static class Column {
    private final String myKey;
    private final String myName;
    @NotNull
    private final Map<String, Object> myParameters;

    public Column(String key, @Nullable String name, @Nullable Map<String, Object> parameters) {
      myKey = key;
      myName = name;
      // The LinkedHashMap copy keeps the caller's parameter order; maps or lists nested inside the
      // values are not copied.
      myParameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String getKey() {
      return myKey;
    }

    @Nullable
    public String getName() {
      return myName;
    }

    @NotNull
    public Map<String, Object> getParameters() {
      return myParameters;
    }

    @Override
    public String toString() {
      // The name is left out: key "field" with parameters {field=summary} gives
      // "field{field=summary}".
      return myKey + myParameters;
    }
  }
}
