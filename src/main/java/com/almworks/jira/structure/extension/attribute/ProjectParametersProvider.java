/*
 * Creates a loader for the "project-lead" attribute on project items, giving the lead's display
 * name as plain text, or HTML-encoded when HTML is requested. Any other attribute id or format
 * gets null, leaving it to other providers. The lead user is added to the trail, which the loader
 * declares as a context dependency.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectParametersProvider implements AttributeLoaderProvider {

  public static final String PROJECT_LEAD_ATTRIBUTE_ID = "project-lead";

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
      @NotNull AttributeProviderContext context)
      throws StructureProviderException
  {
    // Only the "project-lead" id in HTML or TEXT format is accepted.
    if (!attributeSpec.is(PROJECT_LEAD_ATTRIBUTE_ID) || !(attributeSpec.is(ValueFormat.HTML) || attributeSpec.is(ValueFormat.TEXT))) {
      return null;
    }

    // The format is picked once here, and the value function checks the same spec again to decide
    // on encoding, so both choices always agree.
    return AttributeLoaders.itemLoader(attributeSpec.is(ValueFormat.HTML)
        ? attributeSpec.as(ValueFormat.HTML)
        : attributeSpec.as(ValueFormat.TEXT))
        .itemType("com.almworks.jira.structure:type-project")
        .itemClass(Project.class)
        .valueFunction((project, ctx) -> {
          ApplicationUser projectLead = project.getProjectLead();
          if (projectLead == null) {
            // A project without a lead yields no name and adds nothing to the trail.
            return null;
          }
          ctx.addTrail(CoreIdentities.user(projectLead));

          // Display names are encoded only for HTML, so characters such as "<" are shown as text
          // there and not read as markup.
          return attributeSpec.is(ValueFormat.HTML)
              ? Util.htmlEncode(projectLead.getDisplayName())
              : projectLead.getDisplayName();
        })
        .contextDependency(AttributeContextDependency.TRAIL)
        .build();

  }
}
