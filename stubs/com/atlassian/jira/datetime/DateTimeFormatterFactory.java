// Stand-in for the Jira host API: date-time formatter factory (declaration only).
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {
  DateTimeFormatter formatter();
}
