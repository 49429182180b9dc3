/*
 * Gives the migration operations a permission resolver that maps the users, projects and roles
 * named in a backup onto this instance. Each resolve method tries the stable reference first (user
 * key, project id, role id) and then the readable one (user name, project key, role name). When
 * both miss, it adds a warning through the given consumer and returns null. The check methods only
 * test that an id already exists here.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.backup.BackupXMLReader.ProjectReference;
import com.almworks.jira.structure.backup.BackupXMLReader.RoleReference;
import com.almworks.jira.structure.backup.BackupXMLReader.UserReference;
import com.almworks.jira.structure.api.util.I18nText;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Base of the operations that read a backup made on another instance: users, projects and roles
 * of the backup are looked up here by id or key first, then by name.
 */
public abstract class AbstractMigrateOperation implements BackupXMLReaderCallback {
  protected final PermissionResolver myPermissionResolver;

  protected AbstractMigrateOperation(I18nHelper i18n, ItemResolver itemResolver, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager)
  {
    // Built once per operation and shared with subclasses through the protected field.
    myPermissionResolver = new InstanceResolver(i18n, itemResolver, projectManager, projectRoleManager);
  }

  /**
   * Finds the users, projects and roles of a backup on this instance.
   */
  static class InstanceResolver extends PermissionResolver {
    private final ProjectManager myProjectManager;
    private final ProjectRoleManager myRoleManager;

    InstanceResolver(I18nHelper i18n, ItemResolver itemResolver, ProjectManager projectManager, ProjectRoleManager roleManager) {
      super(i18n, itemResolver);
      myProjectManager = projectManager;
      myRoleManager = roleManager;
    }

    @Nullable
    @Override
    String resolveUser(@Nullable UserReference user, Consumer<I18nText> warnings) {
      if (user == null) return null;
      // A key that exists wins even if the name points to someone else; a missing key with a known
      // name yields that user's key on this instance.
      if (userExists(user.key)) return user.key;
      // A reference with no name skips the lookup and goes straight to the warning.
      ApplicationUser byName = user.name == null ? null : com.almworks.jira.structure.api.util.StructureUtil.getApplicationUserByName(user.name);
      if (byName != null) return byName.getKey();
      warnMissingUser(warnings, user);
      return null;
    }

    @Nullable
    @Override
    Long resolveProject(@Nullable ProjectReference project, Consumer<I18nText> warnings) {
      if (project == null) return null;
      Project found = project.projectId == null ? null : myProjectManager.getProjectObj(project.projectId);
      // The key is tried only when the id is absent or names no project here.
      if (found == null && project.key != null) found = myProjectManager.getProjectObjByKey(project.key);
      if (found == null) warnMissingProject(warnings, project);
      return found == null ? null : found.getId();
    }

    @Nullable
    @Override
    Long resolveRole(@Nullable RoleReference role, Consumer<I18nText> warnings) {
      if (role == null) return null;
      ProjectRole found = role.roleId == null ? null : myRoleManager.getProjectRole(role.roleId);
      // Roles follow the same order: id, then name.
      if (found == null && role.name != null) found = myRoleManager.getProjectRole(role.name);
      if (found == null) warnMissingRole(warnings, role);
      return found == null ? null : found.getId();
    }

    @Override
    boolean checkUser(@NotNull String userKey, @NotNull Consumer<I18nText> warnings) {
      if (userExists(userKey)) return true;
      // The warning reference carries only the key, since no name is known here.
      warnMissingUser(warnings, new UserReference(userKey, null));
      return false;
    }

    @Override
    boolean checkProjectRole(long projectId, long roleId, @NotNull Consumer<I18nText> warnings) {
      // A project id of zero or less skips the project lookup, so only the role is checked.
      if (projectId > 0 && myProjectManager.getProjectObj(projectId) == null) {
        warnMissingProject(warnings, new ProjectReference(projectId, null, null));
        return false;
      }
      // The project is checked first, so a call with both a missing project and a missing role
      // warns about the project only.
      if (myRoleManager.getProjectRole(roleId) == null) {
        warnMissingRole(warnings, new RoleReference(roleId, null));
        return false;
      }
      return true;
    }
  }
}
