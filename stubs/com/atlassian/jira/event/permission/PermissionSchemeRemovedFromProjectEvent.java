// Stand-in for the Jira host API: event: permission scheme removed from a project (declaration only).
package com.atlassian.jira.event.permission;

public class PermissionSchemeRemovedFromProjectEvent {
}
