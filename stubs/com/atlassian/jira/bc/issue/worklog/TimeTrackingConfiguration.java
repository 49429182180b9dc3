// Stand-in for the Jira host API: time tracking settings (declaration only).
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public interface TimeTrackingConfiguration {
  BigDecimal getHoursPerDay();

  BigDecimal getDaysPerWeek();
}
