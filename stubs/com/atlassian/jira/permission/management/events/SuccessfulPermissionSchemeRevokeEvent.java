// Stand-in for the Jira host API: event: permission scheme revoke done (declaration only).
package com.atlassian.jira.permission.management.events;

public class SuccessfulPermissionSchemeRevokeEvent {
}
