// Stand-in for the Jira host API: sort by one field.
package com.atlassian.query.order;

public class SearchSort {
  private final String myField;
  private final SortOrder myOrder;

  public SearchSort(String field, SortOrder order) {
    myField = field;
    myOrder = order;
  }

  public String getField() {
    return myField;
  }

  /** Null for the field's default order. */
  public SortOrder getOrder() {
    return myOrder;
  }

  @Override
  public String toString() {
    return myOrder == null ? myField : myField + " " + myOrder;
  }
}
