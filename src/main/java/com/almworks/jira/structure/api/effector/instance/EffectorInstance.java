package com.almworks.jira.structure.api.effector.instance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * A stored effector: the module key of its kind and its parameters, possibly owned by a structure.
 */
public interface EffectorInstance {
  long getId();

  @NotNull
  String getModuleKey();

  @NotNull
  Map<String, Object> getParameters();

  @Nullable
  Long getOwningStructure();
}
