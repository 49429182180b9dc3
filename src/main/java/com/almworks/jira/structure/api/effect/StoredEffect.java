/*
 * The Builder collects parameters in insertion order, and build() copies them into a fresh
 * unmodifiable map. Effects already built therefore do not change when the same builder is used
 * again. Builder(StoredEffect) starts from a copy of an existing effect's parameters, so a changed
 * variant can be derived without touching the original. equals and hashCode use only the module
 * key and the parameter map.
 */
package com.almworks.jira.structure.api.effect;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An effect as it is stored: the key of the effect provider module that applies it and the
 * parameters it reads. Immutable; made with a {@link Builder}.
 */
public final class StoredEffect {
  @NotNull
  private final String myModuleKey;
  @NotNull
  private final Map<String, Object> myParameters;

  private StoredEffect(@NotNull String moduleKey, @NotNull Map<String, Object> parameters) {
    myModuleKey = moduleKey;
    // Copying before wrapping detaches the map from the builder: build(), then setParameter, then
    // build() again gives two different effects. The LinkedHashMap keeps the order in which
    // parameters were set.
    myParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  @NotNull
  public static Builder builder(@NotNull String moduleKey) {
    return new Builder(moduleKey);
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
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof StoredEffect)) return false;
    StoredEffect that = (StoredEffect) o;
    // Map equality ignores order, so setting "issue" then "status" equals setting them the other
    // way round. Parameter values need a matching equals for this to hold.
    return myModuleKey.equals(that.myModuleKey) && myParameters.equals(that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myModuleKey, myParameters);
  }

  @Override
  public String toString() {
    // A module key "k" with one parameter issue=10 prints as k{issue=10}.
    return myModuleKey + myParameters;
  }

  public static class Builder {
    @NotNull
    private final String myModuleKey;
    private final Map<String, Object> myParameters = new LinkedHashMap<>();

    public Builder(@NotNull String moduleKey) {
      myModuleKey = moduleKey;
    }

    /**
     * Starts from a copy of the effect.
     */
    public Builder(@NotNull StoredEffect effect) {
      myModuleKey = effect.myModuleKey;
      myParameters.putAll(effect.myParameters);
    }

    /**
     * A null value removes the parameter.
     */
    @NotNull
    public Builder setParameter(@NotNull String name, @Nullable Object value) {
      // Null is never stored as a value. Setting a parameter to 5 and then to null leaves no key
      // at all, so equality and toString do not see it.
      if (value == null) {
        myParameters.remove(name);
      } else {
        myParameters.put(name, value);
      }
      return this;
    }

    @NotNull
    public StoredEffect build() {
      return new StoredEffect(myModuleKey, myParameters);
    }
  }
}
