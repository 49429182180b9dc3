/*
 * Builds predicates that test per-row visibility restrictions for one user. The user's project
 * roles or group names are fetched once when the predicate is built, so each later test is only a
 * map or set lookup. The role predicate covers one batch of issues; the group predicate covers any
 * group name.
 */
package com.almworks.jira.structure.extension.attribute;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class BulkPermissionChecker {
  private final ProjectRoleManager myProjectRoleManager;
  private final GroupManager myGroupManager;

  public BulkPermissionChecker(ProjectRoleManager projectRoleManager, GroupManager groupManager) {
    myProjectRoleManager = projectRoleManager;
    myGroupManager = groupManager;
  }

  /**
   * The predicate takes (issueId, roleLevel). A null role level always passes. Otherwise the issue
   * must be in this batch and the user must hold that role id in the issue's project. Example:
   * issue 10 is in project 5 and the user has roles {100, 200}; then (10, 200) is true, (10, 300)
   * is false, and (11, 200) is false if issue 11 was not in the list.
   */
  public BiPredicate<Long, Long> createRolePredicate(List<Issue> issueObjects, ApplicationUser user) {
    // Collectors.toMap throws IllegalStateException if two issues share an id, so the list must
    // hold each issue once.
    Map<Long, Issue> issueObjectsMap = issueObjects.stream().collect(Collectors.toMap(Issue::getId, i -> i));
    Set<Long> projectIds = issueObjects.stream().filter(Objects::nonNull).map(Issue::getProjectId).collect(Collectors.toSet());
    // A single call covers every project in the batch; each project's role ids are copied into a
    // set for fast contains checks.
    Map<Long, Set<Long>> projectRoles = StreamSupport.stream(myProjectRoleManager.createProjectIdToProjectRolesMap(user, projectIds).spliterator(), false)
      .collect(Collectors.toMap(e -> e.getProjectId(), e -> new HashSet<>(e.getProjectRoleIds())));

    return (issueId, roleLevel) -> {
      if (roleLevel != null) {
        Issue issue = issueObjectsMap.get(issueId);
        if (issue == null) return false;
        Set<Long> projectRolesForProject = projectRoles.get(issue.getProjectId());
        return projectRolesForProject != null && projectRolesForProject.contains(roleLevel);
      } else {
        return true;
      }
    };
  }

  public Predicate<String> createGroupPredicate(ApplicationUser user) {
    // A null user belongs to no group. A null group level always passes.
    Set<String> groupNames = user == null ? new HashSet<>() : new HashSet<>(myGroupManager.getGroupNamesForUser(user));
    return groupLevel -> groupLevel == null || groupNames.contains(groupLevel);
  }
}
