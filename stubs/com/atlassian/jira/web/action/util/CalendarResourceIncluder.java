// Stand-in for the Jira host API: puts the calendar widget resources on a page (declaration only).
package com.atlassian.jira.web.action.util;

public class CalendarResourceIncluder {
}
