/*
 * Holds a label, an optional description and a parameter map. The constructors store them as
 * given, without copying, and the getters return them.
 */
package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * A ready-made set of generator parameters with a label.
 */
public class GeneratorPreset {
  private final String myLabel;
  private final String myDescription;
  @NotNull
  private final Map<String, Object> myParameters;

  public GeneratorPreset(String label, @NotNull Map<String, Object> parameters) {
    // The description is null.
    this(label, null, parameters);
  }

  public GeneratorPreset(String label, @Nullable String description, @NotNull Map<String, Object> parameters) {
    myLabel = label;
    myDescription = description;
    myParameters = parameters;
  }

  public String getLabel() {
    return myLabel;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    // Returns the stored map itself, so changes to it show in the preset.
    return myParameters;
  }
}
