/*
 * Serves as a plain immutable holder that implements SavedColumnList with values fixed at
 * construction.
 */
package com.almworks.jira.structure.savedcolumn;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SavedColumnListImpl implements SavedColumnList {
  private final String myName;
  private final String myKey;
  private final List<SavedColumn> mySavedColumns;
  private final boolean myCreateSupported;

  public SavedColumnListImpl(String name, String key, List<SavedColumn> savedColumns, boolean createSupported) {
    myName = name;
    myKey = key;
    // The list is stored by reference, so getColumns returns the same list the caller passed in,
    // and later changes to that list are visible here.
    mySavedColumns = savedColumns;
    myCreateSupported = createSupported;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  @NotNull
  public String getKey() {
    return myKey;
  }

  @Override
  @NotNull
  public List<SavedColumn> getColumns() {
    return mySavedColumns;
  }

  @Override
  public boolean isCreateSupported() {
    return myCreateSupported;
  }
}
