package com.almworks.jira.structure.api.settings;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * The global settings of the plug-in: the projects it is enabled for, default structures, app
 * permissions and attribute sensitivity.
 */
public interface StructureConfiguration {
  boolean isEnabledForAllProjects();

  void setEnabledForAllProjects(boolean enabled);

  /** @return the projects picked to enable the plug-in for; they count only if it is not enabled for all */
  @NotNull
  LongList getPickedProjectIds();

  void setPickedProjectIds(@Nullable Collection<Long> projectIds);

  /** @param projectIds project ids separated by commas */
  void setPickedProjectIds(@Nullable String projectIds);

  /** @return the existing projects the plug-in is enabled for */
  @NotNull
  List<Project> getCurrentlyEnabledProjects();

  boolean isProjectEnabled(@Nullable Project project);

  /** Adds to the query a clause that limits it to the projects the plug-in is enabled for. */
  void addConfigurationScopeClause(@NotNull JqlClauseBuilder builder);

  /**
   * @param project the project, or null for the system default
   * @return the default structure of the project if set, else the system default; 0 if none
   */
  long getDefaultStructureId(@Nullable Project project);

  boolean isDefaultStructureSetForProject(@Nullable Project project);

  /**
   * @param project the project, or null for the system default
   * @param structureId the structure, or null to clear the setting
   */
  void setDefaultStructureId(@Nullable Project project, @Nullable Long structureId);

  boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user);

  boolean isAllowedForAnyone(@NotNull StructureAppPermission permission);

  void setAllowedForAnyone(@NotNull StructureAppPermission permission, boolean anyone);

  void setPermissionSubjects(@NotNull StructureAppPermission permission, @Nullable List<PermissionSubject> subjects);

  /** @return the subjects as a JSON array, as {@link #setPermissionSubjectsEncoded} takes them */
  @NotNull
  String getPermissionSubjectsEncoded(@NotNull StructureAppPermission permission);

  void setPermissionSubjectsEncoded(@NotNull StructureAppPermission permission, @Nullable String subjects);

  boolean isStructureAvailable(@Nullable ApplicationUser user);

  boolean isStructureCreationAllowed(@Nullable ApplicationUser user);

  boolean isSynchronizationAllowed(@Nullable ApplicationUser user);

  boolean isAutomationAccessAllowed(@Nullable ApplicationUser user);

  @NotNull
  AttributeSensitivitySettings getAttributeSensitivitySettings();

  void setAttributeSensitivitySettings(@NotNull AttributeSensitivitySettings settings);
}
