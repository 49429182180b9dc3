// Stand-in for the Jira host API: time zones of users (declaration only).
package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

public interface TimeZoneManager {
  TimeZone getTimeZoneforUser(ApplicationUser user);
}
