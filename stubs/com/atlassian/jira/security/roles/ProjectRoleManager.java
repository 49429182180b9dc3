// Stand-in for the Jira host API: project role manager (declaration only).
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface ProjectRoleManager {
  Collection<ProjectRole> getProjectRoles();

  ProjectRole getProjectRole(Long id);

  ProjectRole getProjectRole(String name);

  boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);

  /** The roles the user has in each of the projects. */
  ProjectIdToProjectRoleIdsMap createProjectIdToProjectRolesMap(ApplicationUser user, Set<Long> projectIds);

  class ProjectIdToProjectRoleIdsMap implements Iterable<ProjectIdToProjectRoleIdsMap.Entry> {
    private final Map<Long, Entry> myEntries = new LinkedHashMap<>();

    public void add(Long projectId, Long projectRoleId) {
      myEntries.computeIfAbsent(projectId, Entry::new).myProjectRoleIds.add(projectRoleId);
    }

    @Override
    public Iterator<Entry> iterator() {
      return myEntries.values().iterator();
    }

    public static class Entry {
      private final Long myProjectId;
      private final Collection<Long> myProjectRoleIds = new ArrayList<>();

      private Entry(Long projectId) {
        myProjectId = projectId;
      }

      public Long getProjectId() {
        return myProjectId;
      }

      public Collection<Long> getProjectRoleIds() {
        return myProjectRoleIds;
      }
    }
  }
}
