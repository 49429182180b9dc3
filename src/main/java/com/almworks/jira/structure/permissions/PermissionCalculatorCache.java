/*
 * Supplies the admin and Structure-availability answers that PermissionCalculator checks before
 * evaluating any rule.
 */
package com.almworks.jira.structure.permissions;

import com.atlassian.jira.user.ApplicationUser;

public interface PermissionCalculatorCache {

  boolean isAdmin(ApplicationUser user);

  boolean isStructureAvailableToUser(ApplicationUser user);
}
