package com.almworks.jira.structure.extension.field;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A value that a field can take, as the client picks it: the value's id and its text.
 */
public class FieldOption {
  @JsonProperty
  public final String id;
  @JsonProperty
  public final String label;

  public FieldOption(@NotNull String id, @NotNull String label) {
    this.id = id;
    this.label = label;
  }

  @Override
  public String toString() {
    return id + ":" + label;
  }
}
