package com.almworks.jira.structure.extension.field;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A group of options of a field, with the number of values they were picked from.
 */
public class FieldOptions {
  @Nullable
  private final String myLabel;
  @NotNull
  private final List<FieldOption> myValues;
  private final int myTotalCount;

  public FieldOptions(@Nullable String label, @NotNull List<FieldOption> values, int totalCount) {
    myLabel = label;
    myValues = values;
    myTotalCount = totalCount;
  }

  @Nullable
  public String getLabel() {
    return myLabel;
  }

  @NotNull
  public List<FieldOption> getValues() {
    return myValues;
  }

  public int getTotalCount() {
    return myTotalCount;
  }
}
