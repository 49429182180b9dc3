/*
 * Holds a module key and a parameter map, kept as given and never copied or checked.
 */
package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * A stored generator: the module key of its kind and its parameters.
 */
public final class GeneratorSpec {
  @NotNull
  private final String myModuleKey;
  @NotNull
  private final Map<String, Object> myParameters;

  public GeneratorSpec(@NotNull String moduleKey, @NotNull Map<String, Object> parameters) {
    myModuleKey = moduleKey;
    myParameters = parameters;
  }

  @NotNull
  public String getModuleKey() {
    return myModuleKey;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public String toString() {
    // Joins the key directly to the map's own toString, with no separator between them.
    return myModuleKey + myParameters;
  }
}
