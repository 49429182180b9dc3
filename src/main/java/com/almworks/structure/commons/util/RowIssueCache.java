package com.almworks.structure.commons.util;

/**
 * Tells the issue in a row.
 */
public interface RowIssueCache {
  /**
   * @return the ID of the issue in the row, or 0 if the row holds no issue
   */
  long getIssueId(long row);
}
