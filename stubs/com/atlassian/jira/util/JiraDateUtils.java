// Stand-in for the Jira host API: date helpers.
package com.atlassian.jira.util;

import java.util.Date;

public final class JiraDateUtils {
  private JiraDateUtils() {
  }

  /** A plain Date copy of the given date (a Timestamp too); null for null. */
  public static Date copyDateNullsafe(Date date) {
    return date == null ? null : new Date(date.getTime());
  }
}
