// Stand-in for the Jira host API: styles of date-time formatting.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
  /** Date only, in the user's format. */
  DATE,
  /** Date and time, in the user's format. */
  COMPLETE,
  /** Date as the date picker shows and reads it. */
  DATE_PICKER,
  /** yyyy-MM-dd */
  ISO_8601_DATE
}
