// Stand-in for the Jira host API: event: permission scheme grant done (declaration only).
package com.atlassian.jira.permission.management.events;

public class SuccessfulPermissionSchemeGrantEvent {
}
