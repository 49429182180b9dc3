/*
 * Holds an immutable item value built through the nested Builder: named and copy each start a
 * Builder, its setters fill the name, description, owning structure and parameters, and build
 * hands them to the private constructor. The constructor copies the parameters into a new
 * LinkedHashMap wrapped as unmodifiable, so later Builder changes do not reach built items and
 * insertion order is kept. Equality and hash cover all four fields, while toString shows only the
 * name.
 */
package com.almworks.jira.structure.api.item.generic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An item stored by the plug-in itself (memo, planning task): a name, a description, the structure
 * that owns it (if any) and free parameters. Immutable; made with a {@link Builder}.
 */
public final class GenericItem {
  @NotNull
  private final String myName;
  @Nullable
  private final String myDescription;
  @Nullable
  private final Long myOwningStructure;
  @NotNull
  private final Map<String, Object> myParameters;

  private GenericItem(@NotNull String name, @Nullable String description, @Nullable Long owningStructure,
    @NotNull Map<String, Object> parameters)
  {
    myName = name;
    myDescription = description;
    myOwningStructure = owningStructure;
    // Copying before wrapping matters because build passes the Builder's own live map; without the
    // copy, setParameter calls made after build would change the item.
    myParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  @NotNull
  public static Builder named(@Nullable String name) {
    return new Builder().setName(name);
  }

  @NotNull
  public static Builder copy(@NotNull GenericItem item) {
    // The item's unmodifiable map goes through setParameters, which copies each entry into the
    // Builder's own map, so the new Builder can be changed freely.
    return new Builder().setName(item.myName).setDescription(item.myDescription)
      .setOwningStructure(item.myOwningStructure).setParameters(item.myParameters);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GenericItem)) return false;
    GenericItem that = (GenericItem) o;
    // The name is compared directly because the Builder turns a null name into an empty string;
    // description and owning structure may be null, so they use Objects.equals.
    return myName.equals(that.myName) && Objects.equals(myDescription, that.myDescription)
      && Objects.equals(myOwningStructure, that.myOwningStructure) && myParameters.equals(that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myDescription, myOwningStructure, myParameters);
  }

  @Override
  public String toString() {
    return "GenericItem[" + myName + "]";
  }

  public static class Builder {
    /**
     * Starts empty so that build gives a non-null name even if setName is never called.
     */
    private String myName = "";
    private String myDescription;
    private Long myOwningStructure;
    private final Map<String, Object> myParameters = new LinkedHashMap<>();

    /** A null name is stored as an empty one. */
    @NotNull
    public Builder setName(@Nullable String name) {
      myName = name == null ? "" : name;
      return this;
    }

    @NotNull
    public Builder setDescription(@Nullable String description) {
      myDescription = description;
      return this;
    }

    @NotNull
    public Builder setOwningStructure(@Nullable Long owningStructure) {
      myOwningStructure = owningStructure;
      return this;
    }

    /** A null value removes the parameter. */
    @NotNull
    public Builder setParameter(@NotNull String name, @Nullable Object value) {
      if (value == null) {
        myParameters.remove(name);
      } else {
        myParameters.put(name, value);
      }
      return this;
    }

    /** Replaces all parameters. */
    @NotNull
    public Builder setParameters(@Nullable Map<String, ?> parameters) {
      // Clearing first makes this a full replacement, and each entry goes through setParameter, so
      // null values are dropped: {a=1, b=null} leaves only a.
      myParameters.clear();
      if (parameters != null) {
        parameters.forEach(this::setParameter);
      }
      return this;
    }

    @NotNull
    public GenericItem build() {
      return new GenericItem(myName, myDescription, myOwningStructure, myParameters);
    }
  }
}
