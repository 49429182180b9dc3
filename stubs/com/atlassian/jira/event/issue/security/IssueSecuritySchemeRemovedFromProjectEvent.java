// Stand-in for the Jira host API: event: issue security scheme removed from a project (declaration only).
package com.atlassian.jira.event.issue.security;

public class IssueSecuritySchemeRemovedFromProjectEvent {
}
