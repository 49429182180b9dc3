/*
 * Project components as items with long ids, loaded through ProjectComponentManager. A component
 * is visible only to users with Browse Projects on its project, which is loaded by its id.
 * Formulas read its project, name and description, and it is displayed by name.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project components, visible to the users who may browse the component's project.
 */
public class ProjectComponentItemType implements StructureItemType<ProjectComponent>, ExprEnabledStructureItemType<ProjectComponent> {
  private final ProjectComponentManager myComponentManager;
  private final ProjectManager myProjectManager;
  private final PermissionManager myPermissionManager;

  public ProjectComponentItemType(ProjectComponentManager componentManager, ProjectManager projectManager,
    PermissionManager permissionManager)
  {
    myComponentManager = componentManager;
    myProjectManager = projectManager;
    myPermissionManager = permissionManager;
  }

  @Nullable
  @Override
  public ProjectComponent accessItem(@NotNull ItemIdentity itemId) {
    // Another type or a string id gives null without a lookup.
    return "com.almworks.jira.structure:type-project-component".equals(itemId.getItemType()) && itemId.isLongId()
      ? myComponentManager.getProjectComponent(itemId.getLongId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull ProjectComponent item, @Nullable ApplicationUser user) {
    // If the component's project cannot be found, the component is hidden rather than raising an
    // error.
    Project project = myProjectManager.getProjectObj(item.getProjectId());
    // The permission is checked on the project, so a component's visibility follows its project's
    // visibility.
    return project != null && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull ProjectComponent component, @NotNull String field,
    ExprFieldContext context)
  {
    switch (field) {
    case "project":
      // The project comes back as an identity built from the stored project id, without loading it
      // or checking permission.
      return ExprValue.of(CoreIdentities.project(component.getProjectId()));
    case "name":
      return ExprValue.of(component.getName());
    case "description":
      return ExprValue.of(component.getDescription());
    default:
      // Any other field name gives UNDEFINED.
      return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull ProjectComponent component) {
    return component.getName();
  }
}
