/*
 * Collects the editable fields of a saved column, either filled from an existing SavedColumn or
 * set through chained setters. The name is checked and trimmed on every set, parameters are
 * exposed as an immutable copy, and equalsTo compares these fields against a stored column.
 */
package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public final class SavedColumnInputParameters {
  private String myName;
  private String myDescription;
  private String myType;
  private Map<String, Object> myParameters;

  /**
   * Because the name goes through setName, a saved column with a blank name or a name over 190
   * characters makes this method throw.
   */
  public static SavedColumnInputParameters fromSavedColumn(SavedColumn savedColumn) {
    final SavedColumnInputParameters scip = new SavedColumnInputParameters();
    scip.setName(savedColumn.getName());
    scip.setDescription(savedColumn.getDescription());
    scip.setType(savedColumn.getType());
    scip.setParameters(savedColumn.getParameters());
    return scip;
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  public String getType() {
    return myType;
  }

  public Map<String, Object> getParameters() {
    // Unset parameters read as an empty map; otherwise each call returns a new immutable copy, so
    // changes to the original map after setParameters still show on the next call.
    return myParameters == null ? Collections.emptyMap() : ImmutableMap.copyOf(myParameters);
  }

  public SavedColumnInputParameters setName(String name) {
    // The stored name is the trimmed one, so " a " is stored as "a".
    myName = checkName(name);
    return this;
  }

  public SavedColumnInputParameters setDescription(String description) {
    myDescription = description;
    return this;
  }

  public SavedColumnInputParameters setType(String type) {
    myType = type;
    return this;
  }

  public SavedColumnInputParameters setParameters(Map<String, Object> parameters) {
    myParameters = parameters;
    return this;
  }

  public boolean equalsTo(@Nullable SavedColumn that) {
    if (that == null) {
      return false;
    }
    // The stored parameter field is compared directly, not the getParameters view, so an unset map
    // compares as null.
    return
      Objects.equals(myName, that.getName()) &&
      Objects.equals(myDescription, that.getDescription()) &&
      Objects.equals(myType, that.getType()) &&
      Objects.equals(myParameters, that.getParameters());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SavedColumnInputParameters that = (SavedColumnInputParameters) o;
    return Objects.equals(myName, that.myName) &&
      Objects.equals(myDescription, that.myDescription) &&
      Objects.equals(myType, that.myType) &&
      Objects.equals(myParameters, that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myDescription, myType, myParameters);
  }

  @Override
  public String toString() {
    return "SavedColumnInputParameters{" +
      "myName='" + myName + '\'' +
      ", myDescription='" + myDescription + '\'' +
      ", myType='" + myType + '\'' +
      ", myParameters=" + myParameters +
      '}';
  }

  private String checkName(String name) {
    if (StringUtils.isBlank(name)) {
      // Error messages are localized for the current user from message keys, and the length
      // message receives 190 as its argument.
      throw new IllegalArgumentException(StructureUtil.getTextInCurrentUserLocale("s.w.saved-column.error.blank-name"));
    }
    // Length is measured before trimming, so surrounding spaces count toward the 190 limit.
    if (name.length() > 190) {
      throw new IllegalArgumentException(StructureUtil.getTextInCurrentUserLocale("s.w.saved-column.error.long-name", 190));
    }
    return name.trim();
  }
}
