/*
 * Single-method source of a total row count, which FastTransientRowManager implements and gives to
 * its row statistics source.
 */
package com.almworks.jira.structure.row;

public interface RowCounter {
  int getTotalRowCount();
}
