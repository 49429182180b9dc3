/*
 * Holds one effector instance as read from storage: its ID, module key, optional owning structure
 * and parameter map, each returned exactly as given to the constructor.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EffectorInstanceImpl implements EffectorInstance {
  private final long myId;
  @NotNull
  private final String myModuleKey;
  @Nullable
  private final Long myOwningStructure;
  @NotNull
  private final Map<String, Object> myParameters;

  public EffectorInstanceImpl(long id, @NotNull String moduleKey, @Nullable Long owningStructure, @NotNull Map<String, Object> parameters) {
    myId = id;
    myModuleKey = moduleKey;
    myOwningStructure = owningStructure;
    // The map is kept as passed, not copied; AOBasedEffectorInstanceManager passes an empty or
    // unmodifiable map.
    myParameters = parameters;
  }

  @Override
  public long getId() {
    return myId;
  }

  @NotNull
  @Override
  public String getModuleKey() {
    return myModuleKey;
  }

  @NotNull
  @Override
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Nullable
  @Override
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @Override
  public String toString() {
    // The map's text follows the module key with no space, e.g. "effector 5 key{a=1}".
    return "effector " + myId + " " + myModuleKey + myParameters;
  }
}
