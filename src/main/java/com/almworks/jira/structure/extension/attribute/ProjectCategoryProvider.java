/*
 * Supplies the "project-category" text attribute for issues and planning-task items by finding the
 * item's project and reading its category name. One composite loader is registered for the spec,
 * made of an issue loader and a planning-task loader that share getProjectCategoryAttribute. Both
 * declare a trail dependency and record the project and the category in the trail, so the value
 * can be recomputed when either changes. A missing project gives an error value and a project
 * without a category gives undefined.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.planningtask.PlanningTask;
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectCategoryProvider extends SimpleAttributeProvider {
  public static final String ID = "project-category";
  private static final AttributeSpec<String> PROJECT_CATEGORY = new AttributeSpec<>(ID, ValueFormat.TEXT);

  public ProjectCategoryProvider(PlanningTaskManager planningTaskManager) {
    // Both loaders serve the same spec; the planning-task loader only handles items of the
    // planning-task type.
    registerCompositeLoader(PROJECT_CATEGORY, issueLoader(), planningTaskLoader(planningTaskManager));
  }

  private AttributeLoader<String> issueLoader() {
    return AttributeLoaders.issueLoader(PROJECT_CATEGORY)
      .valueFunctionAV((issue, context) -> {
        Project project = issue.getProjectObject();
        return getProjectCategoryAttribute(project, context);
      })
      .contextDependencies(AttributeContextDependency.TRAIL)
      .build();
  }

  private AttributeLoader<String> planningTaskLoader(PlanningTaskManager planningTaskManager) {
    return AttributeLoaders.itemLoader(PROJECT_CATEGORY)
      .itemType("com.almworks.jira.structure:type-planning-task")
      .valueFunctionIIAV((itemId, context) -> {
        // An id that matches no planning task gives undefined, not the error value used for a
        // missing project.
        PlanningTask planningTask = planningTaskManager.getPlanningTask(itemId.getLongId());
        if (planningTask == null) {
          return AttributeValue.undefined();
        }

        Project project = planningTask.getProject();
        return getProjectCategoryAttribute(project, context);
      })
      .contextDependencies(AttributeContextDependency.TRAIL)
      .build();
  }

  private AttributeValue<String> getProjectCategoryAttribute(@Nullable Project project, @NotNull ItemAttributeContext context) {
    // A null project counts as an error, unlike an item that just lacks a category.
    if (project == null) {
      return AttributeValue.error();
    }

    // The project goes into the trail before the category check, so even an undefined result
    // depends on the project and is refreshed once the project gets a category.
    context.addTrail(CoreIdentities.project(project));
    ProjectCategory category = project.getProjectCategory();

    if (category == null) {
      return AttributeValue.undefined();
    }

    // The category goes into the trail as well, so renaming it affects this value.
    context.addTrail(CoreIdentities.projectCategory(category));

    return AttributeValue.ofNullable(category.getName());
  }
}
