/*
 * Parses, formats and compares saved column ids of the form "[modified/]<source>/<number>", and
 * moves such ids in and out of the "savedColumn" entry of a parameter map. Instances are
 * immutable, and toString and parse are inverse operations.
 */
package com.almworks.jira.structure.savedcolumn;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saved column ID has the following format: [modified/]<source ID>/<column ID>
 */
public class DecomposedColumnId {
  private final String mySourceId;
  private final long myColumnId;
  private final boolean myModified;

  private static final String COLUMN_PARAM_NAME = "savedColumn";
  /**
   * The middle group is greedy and may contain slashes: "modified/a/b/12" yields source "a/b" with
   * id 12 and modified set, while "modified/7" backtracks to source "modified" with id 7 and
   * modified not set.
   */
  private static final Pattern COLUMN_ID_PATTERN = Pattern.compile("(modified/)?(.+)/([0-9]+)");

  public DecomposedColumnId(String sourceId, long columnId, boolean modified) {
    mySourceId = sourceId;
    myColumnId = columnId;
    myModified = modified;
  }

  public String getSourceId() {
    return mySourceId;
  }

  public long getColumnId() {
    return myColumnId;
  }

  public boolean isModified() {
    return myModified;
  }

  public DecomposedColumnId modified(boolean modified) {
    // Returns the same instance when the flag is unchanged, which is possible because all fields
    // are final.
    if (modified == myModified) {
      return this;
    }
    return new DecomposedColumnId(mySourceId, myColumnId, modified);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DecomposedColumnId that = (DecomposedColumnId) o;
    return myColumnId == that.myColumnId &&
      myModified == that.myModified &&
      Objects.equals(mySourceId, that.mySourceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySourceId, myColumnId, myModified);
  }

  @Override
  public String toString() {
    return toString(mySourceId, myColumnId, myModified);
  }

  @NotNull
  public static DecomposedColumnId parse(@NotNull String formattedId) throws IllegalArgumentException {
    Matcher matcher = COLUMN_ID_PATTERN.matcher(formattedId);
    if (matcher.matches()) {
      // Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException, when
      // the digits overflow a long, so callers still see the declared exception type.
      return new DecomposedColumnId(matcher.group(2), Long.parseLong(matcher.group(3)), matcher.group(1) != null);
    }
    throw new IllegalArgumentException("Column id does not match the declared format: " + formattedId);
  }

  @Nullable
  public static Map<String, Object> excludeColumnId(@Nullable Map<String, Object> parameters) {
    if (parameters == null) {
      return null;
    }

    // The caller's map is never modified: it is returned as is when the key is absent, and a copy
    // without the key is returned otherwise.
    if (parameters.containsKey(COLUMN_PARAM_NAME)) {
      Map<String, Object> newMap = new HashMap<>(parameters);
      newMap.remove(COLUMN_PARAM_NAME);
      return newMap;
    }
    return parameters;
  }

  public static Map<String, Object> extendWithColumnId(@Nullable DecomposedColumnId id, @NotNull Map<String, Object> parameters) {
    // A copy is always returned, and a null id removes any existing column entry instead of
    // storing null.
    Map<String, Object> newMap = new HashMap<>(parameters);

    if (id == null) {
      newMap.remove(COLUMN_PARAM_NAME);
    } else {
      newMap.put(COLUMN_PARAM_NAME, id.toString());
    }
    return newMap;
  }

  @Nullable
  public static DecomposedColumnId extractColumnId(@Nullable Map<String, Object> parameters) {
    if (parameters == null) {
      return null;
    }

    Object columnParam = parameters.get(COLUMN_PARAM_NAME);
    if (columnParam == null) {
      return null;
    }

    // Any value type is accepted through toString, and a value that is present but malformed makes
    // parse throw instead of returning null.
    return parse(columnParam.toString());
  }

  @NotNull
  public static String toString(@NotNull String sourceId, long columnId, boolean modified) {
    // For example, source "src", id 5 and modified true give "modified/src/5", which parse reads
    // back to the same values.
    return String.format("%s%s/%d", modified ? "modified/" : "", sourceId, columnId);
  }
}
