package com.almworks.jira.structure.optionsource;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which options a picker offers, as the client sends it in JSON: the type of the options ("user",
 * "project", ...), the project they are for, and filters by name.
 */
public class OptionSourceSpec {
  public static final OptionSourceSpec EMPTY = new OptionSourceSpec(null, null, null);

  @Nullable
  private final String myType;
  @Nullable
  private final Long myProjectId;
  @NotNull
  private final Map<String, Object> myFilters;

  @JsonCreator
  public OptionSourceSpec(@JsonProperty("type") @Nullable String type, @JsonProperty("projectId") @Nullable Long projectId,
    @JsonProperty("filters") @Nullable Map<String, Object> filters)
  {
    myType = type;
    myProjectId = projectId;
    myFilters = filters == null ? Collections.emptyMap() : Collections.unmodifiableMap(filters);
  }

  @Nullable
  public String getType() {
    return myType;
  }

  @Nullable
  public Long getProjectId() {
    return myProjectId;
  }

  @NotNull
  public Map<String, Object> getFilters() {
    return myFilters;
  }

  /**
   * Whether the filter is on: its value is true or "true".
   */
  public boolean isFiltered(@NotNull String filter) {
    return "true".equals(String.valueOf(myFilters.get(filter)));
  }

  @Override
  public String toString() {
    return "OptionSourceSpec{" + myType + ", project " + myProjectId + ", " + myFilters + '}';
  }
}
