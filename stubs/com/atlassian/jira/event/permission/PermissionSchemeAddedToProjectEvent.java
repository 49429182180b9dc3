// Stand-in for the Jira host API: event: permission scheme added to a project (declaration only).
package com.atlassian.jira.event.permission;

public class PermissionSchemeAddedToProjectEvent {
}
