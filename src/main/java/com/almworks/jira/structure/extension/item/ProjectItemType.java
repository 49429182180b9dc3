/*
 * Projects as items with long ids, loaded through ProjectManager and visible to users who hold
 * Browse Projects on them. Formulas can read key, name, description, lead and category. The lead
 * comes back as a user identity and the category as its name, and the project is displayed by its
 * name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Projects, visible to the users who may browse them.
 */
public class ProjectItemType implements StructureItemType<Project>, ExprEnabledStructureItemType<Project> {
  private final ProjectManager myProjectManager;
  private final PermissionManager myPermissionManager;

  public ProjectItemType(ProjectManager projectManager, PermissionManager permissionManager) {
    myProjectManager = projectManager;
    myPermissionManager = permissionManager;
  }

  @Nullable
  @Override
  public Project accessItem(@NotNull ItemIdentity itemId) {
    // Another type or a string id gives null without a lookup.
    return "com.almworks.jira.structure:type-project".equals(itemId.getItemType()) && itemId.isLongId()
      ? myProjectManager.getProjectObj(itemId.getLongId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull Project item, @Nullable ApplicationUser user) {
    // The user, possibly null, goes to the permission check as is.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item, user);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Project project, @NotNull String field, ExprFieldContext context) {
    switch (field) {
    case "key":
      return ExprValue.of(project.getKey());
    case "name":
      return ExprValue.of(project.getName());
    case "description":
      return ExprValue.of(project.getDescription());
    case "lead": {
      ApplicationUser lead = project.getProjectLead();
      // A project without a lead gives a value built from null instead of an error.
      return ExprValue.of(lead == null ? null : CoreIdentities.user(lead));
    }
    case "category": {
      ProjectCategory category = project.getProjectCategory();
      // Only the category's name is exposed; no category gives a value built from null.
      return ExprValue.of(category == null ? null : category.getName());
    }
    default:
      // Any other field name gives UNDEFINED.
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Project project) {
    return project.getName();
  }
}
