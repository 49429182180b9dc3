package com.almworks.jira.structure.api.calendar;

/**
 * A work calendar.
 */
public interface Calendar {
  /**
   * @param start epoch milliseconds
   * @param finish epoch milliseconds, not before start
   * @return the working time between the two, in milliseconds
   */
  long getDuration(long start, long finish);
}
