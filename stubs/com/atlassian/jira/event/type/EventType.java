// Stand-in for the Jira host API: ids of the built-in issue event types (declaration only).
package com.atlassian.jira.event.type;

public final class EventType {
  public static final Long ISSUE_CREATED_ID = 1L;
  public static final Long ISSUE_UPDATED_ID = 2L;
  public static final Long ISSUE_ASSIGNED_ID = 3L;
  public static final Long ISSUE_RESOLVED_ID = 4L;
  public static final Long ISSUE_CLOSED_ID = 5L;
  public static final Long ISSUE_COMMENTED_ID = 6L;
  public static final Long ISSUE_REOPENED_ID = 7L;
  public static final Long ISSUE_DELETED_ID = 8L;
  public static final Long ISSUE_MOVED_ID = 9L;
  public static final Long ISSUE_WORKLOGGED_ID = 10L;
  public static final Long ISSUE_WORKSTARTED_ID = 11L;
  public static final Long ISSUE_WORKSTOPPED_ID = 12L;
  public static final Long ISSUE_GENERICEVENT_ID = 13L;
  public static final Long ISSUE_COMMENT_EDITED_ID = 14L;
  public static final Long ISSUE_WORKLOG_UPDATED_ID = 15L;
  public static final Long ISSUE_WORKLOG_DELETED_ID = 16L;
  public static final Long ISSUE_COMMENT_DELETED_ID = 17L;

  /**
   * Jira's EventType also models an event type with a name and description; this stub keeps only
   * the id constants.
   */
  private EventType() {
  }
}
